/*
 * Implements a two-string callback by keeping thirteen captured values and passing them, with both
 * strings, to sendPickedGif. These include preferences, a progress value and message states. The
 * object holds no state of its own beyond these fields.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** Two-string callback that forwards its captured shell and conversation context. */
internal class GifPickHandler(
    val conversation: Conversation,
    val state: ShellState,
    val session: Session,
    val scope: CoroutineScope,
    val flag: Boolean,
    val prefs: SharedPreferences,
    val titleState: MutableState<String?>,
    val context: Context,
    val progress: MutableDoubleState,
    val draftState: MutableState<ChatMessage?>,
    val errorState: MutableState<ChatMessage?>,
    val otherFlag: Boolean,
    val otherConversation: Conversation,
) : (String, String) -> Unit {
    /**
     * Captured fields go first in declaration order, then first and second in callback order;
     * swapping either Boolean pair or Conversation pair would still compile but pass them to other
     * parameters.
     */
    override fun invoke(first: String, second: String) = sendPickedGif(conversation, state, session, scope, flag, prefs, titleState, context, progress, draftState, errorState, otherFlag, otherConversation, first, second)
}
