/*
 * Shows account state in the activity's avatar view as up to two initials or a user icon, with a
 * matching content description.
 */
package com.garrolio.app.ui

import com.garrolio.app.R
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(
    private val activity: MainActivity
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // Any state other than connected clears the pending return target.
        if (value.status != AccountStatus.CONNECTED) activity.mapReturnTarget = null
        val name = value.account?.displayName
        val avatar = activity.accountAvatar
        // Initials come from the first two whitespace-separated words, so "ada  lovelace king"
        // gives "AL", while a null or blank name gives empty text.
        avatar.text = name?.trim()
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotEmpty() }
            ?.take(2)
            ?.joinToString("") { it.first().uppercaseChar().toString() }
            .orEmpty()
        // With no initials, the icon fills the otherwise empty avatar; once initials exist, any
        // icon is cleared.
        if (avatar.text.isEmpty()) {
            avatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ui_user, 0, 0, 0)
        } else {
            avatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // A null name is dropped, leaving only the description string with no separator.
        avatar.contentDescription = listOfNotNull(
            activity.getString(R.string.premium_account_description),
            name
        ).joinToString(" · ")
    }
}
