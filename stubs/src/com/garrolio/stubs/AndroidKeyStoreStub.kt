// Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: keys kept in memory, EC keys with a self-signed attested certificate.
package com.garrolio.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val chain: List<Certificate>?, val created: Date = Date())

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers (or re-registers, e.g. in a new Robolectric sandbox) the provider. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            service("KeyStore", NAME) { KeyStoreStub() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyPairGenerator", "EC") { EcGenerator() }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) {
            putService(object : Service(this@StubProvider, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            })
        }
    }

    private fun spec(params: AlgorithmParameterSpec?) =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also(random::nextBytes)
            // Unlike the Android Keystore, where key material stays inside the keystore and
            // getEncoded gives null, this key is a plain SecretKeySpec whose raw bytes can be
            // read.
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // The pair comes from the default EC provider, so its private key is an ordinary
            // exportable one, unlike an Android Keystore key, whose getEncoded gives null.
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, listOf(certificate(pair, spec.attestationChallenge)))
            return pair
        }

        /** Self-signed leaf; the attestation challenge sits in a KeyDescription extension as on a device. */
        private fun certificate(pair: KeyPair, challenge: ByteArray?): Certificate {
            val subject = X500Name("CN=Android Keystore Key")
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                subject, BigInteger.ONE, Date(now - 60_000), Date(now + 3_650L * 86_400_000), subject, pair.public,
            )
            if (challenge != null) {
                // Both authorization lists are left empty here, whereas a device's attestation
                // fills them with the key's properties.
                val description = arrayOf<ASN1Encodable>(
                    ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                    DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
                )
                builder.addExtension(ASN1ObjectIdentifier(ServiceStub.ATTESTATION_OID), false, DERSequence(description))
            }
            val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            return JcaX509CertificateConverter().getCertificate(holder)
        }
    }

    private class KeyStoreStub : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.toTypedArray()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key
        /**
         * The Android Keystore accepts imported keys, which this stub refuses.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("keys are generated in place")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("keys are generated in place")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("no certificate entries")
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("in memory only")
        }
    }
}
