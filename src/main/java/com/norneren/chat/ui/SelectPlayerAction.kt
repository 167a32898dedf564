/*
 * Binds one conversation to onSelectPlayer, so a card's no-argument click callback reports which
 * player was chosen.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.AdminConversation

/** Maps to lambda passed as onSelectPlayer. */
internal class SelectPlayerAction(
    private val onSelectPlayer: (AdminConversation) -> Unit,
    private val conv: AdminConversation
) : () -> Unit {
    override fun invoke() {
        onSelectPlayer(conv)
    }
}
