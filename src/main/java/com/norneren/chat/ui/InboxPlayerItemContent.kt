package com.norneren.chat.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norneren.chat.data.AdminConversation
import com.norneren.chat.data.AdminPendingSlip

/** Content of each player row in the inbox list. */
internal class InboxPlayerItemContent(
    private val items: List<AdminConversation>,
    private val onSelectPlayer: (AdminConversation) -> Unit,
    private val ctx: Context,
    private val onConfirmSlip: (AdminConversation, AdminPendingSlip) -> Unit,
    private val onRejectSlip: (AdminConversation, AdminPendingSlip) -> Unit
) {
    @Composable
    internal fun LazyItemScope.Content(
        i: Int
    ) {
        val conversation = items[i]
        // The same action instance is kept across recompositions until onSelectPlayer or the
        // conversation changes.
        val selectPlayer = remember(onSelectPlayer, conversation) { SelectPlayerAction(onSelectPlayer, conversation) }
        // Also keyed on the item scope and ctx, so a change to either builds a new dial action.
        val dialPlayer = remember(conversation, this, ctx) { DialPlayerAction(conversation, this, ctx) }

        AdminPlayerCard(
            conv = conversation,
            onSelectPlayer = selectPlayer,
            onDialPlayer = dialPlayer,
            onConfirmSlip = onConfirmSlip,
            onRejectSlip = onRejectSlip
        )
//            ↑ The card composable for each player row
//            conv = the specific conversation for this card
//            onSelectPlayer / onDialPlayer = callbacks for this card
    }
}
