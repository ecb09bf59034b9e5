/*
 * Defines how the account session is persisted. read may return null, write saves a session and
 * clear removes it. The @Throws lists declare the checked exceptions each operation may raise for
 * Java callers.
 */
package com.garrolio.app.account

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface AccountSessionStore {
    @Throws(
        AccountException::class,
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    fun read(): StoredAccountSession?

    @Throws(AccountException::class)
    fun write(session: StoredAccountSession)

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun clear()
}
