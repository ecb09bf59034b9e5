/*
 * Persists one StoredAccountSession as Gson JSON, encrypted with AES-GCM under an Android Keystore
 * key, in an AtomicFile under noBackupFilesDir. write prefixes a version byte and the IV to the
 * ciphertext. read reverses that layout and, on any failure, deletes both key and file before
 * raising AccountException(STORAGE). The public methods are synchronized on the instance, so calls
 * on one store object never interleave.
 */
package com.garrolio.app.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedAccountSessionStore(
    context: Context,
    fileName: String = "geobeacons_account.bin",
    private val keyAlias: String = "geobeacons_account_v1",
) : AccountSessionStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, fileName))
    private val gson = Gson()

    /**
     * Returns the existing keystore entry under keyAlias or generates a 256-bit GCM key there, so
     * after clear() removes the alias the next call creates a fresh key.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return generator.generateKey()
    }

    @Synchronized
    override fun read(): StoredAccountSession? {
        if (!file.baseFile.exists()) return null
        return try {
            // Files over MAX_BYTES (131072 bytes) count as corrupt before anything is read.
            if (file.baseFile.length() > MAX_BYTES) throw IOException()
            val encrypted = file.openRead().use { it.readBytes() }
            // Layout: version byte (1), 12-byte GCM IV, then ciphertext with tag.
            if (encrypted.size < 30 || encrypted[0] != 1.toByte()) throw IOException()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, encrypted.copyOfRange(1, 13)))
            val plaintext = cipher.doFinal(encrypted.copyOfRange(13, encrypted.size))
            gson.fromJson(String(plaintext, Charsets.UTF_8), StoredAccountSession::class.java) ?: throw IOException()
        } catch (_: Exception) {
            // Any failure, including a regenerated key that cannot decrypt the file, removes key
            // and file, so the next read returns null.
            clear()
            throw AccountException(AccountError.STORAGE)
        }
    }

    @Synchronized
    override fun write(session: StoredAccountSession) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is given, so the cipher chooses one, and cipher.iv reads it back for the
            // header.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val data = cipher.doFinal(gson.toJson(session).toByteArray(Charsets.UTF_8))
            val output = byteArrayOf(1) + cipher.iv + data
            if (output.size > MAX_BYTES) throw IOException()
            // finishWrite replaces the base file only after a complete write, and failWrite
            // discards partial data while keeping the old file.
            val stream = file.startWrite()
            try {
                stream.write(output)
                file.finishWrite(stream)
            } catch (exception: Exception) {
                file.failWrite(stream)
                throw exception
            }
        } catch (_: Exception) {
            throw AccountException(AccountError.STORAGE)
        }
    }

    @Synchronized
    override fun clear() {
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            deleteEntry(keyAlias)
        }
        file.delete()
    }

    private companion object { const val MAX_BYTES = 128 * 1024 }
}
