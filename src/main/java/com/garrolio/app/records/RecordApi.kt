/*
 * Declares suspend calls that load a record's details and rename a record in two steps:
 * prepareRename yields a snapshot, and rename takes it with the new name.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountException

interface RecordApi {
    @Throws(AccountException::class)
    suspend fun details(target: RecordTarget, force: Boolean = false): RecordData

    @Throws(AccountException::class, RenameException::class)
    suspend fun prepareRename(target: RecordTarget): RenameSnapshot

    @Throws(AccountException::class, RenameException::class)
    suspend fun rename(snapshot: RenameSnapshot, name: String): String
}
