/*
 * Creates a material in three steps: prepare yields a preparation, create uses it with a draft,
 * and verify confirms an id or throws CreationUnconfirmed.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountException
import com.garrolio.app.catalog.ClientMaterial

interface MaterialCreationApi {
    @Throws(AccountException::class)
    suspend fun prepare(): MaterialPreparation
    suspend fun create(preparation: MaterialPreparation, draft: MaterialDraft): ClientMaterial
    @Throws(AccountException::class, CreationUnconfirmed::class)
    suspend fun verify(preparation: MaterialPreparation, id: String, draft: MaterialDraft): ClientMaterial
}
