package com.norneren.chat.ui

import android.content.SharedPreferences
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remove the message either for everyone (server delete) or just from this device.
 * Either way the message list is updated.
 */
suspend fun removeMessage(
    everyone: Boolean, conv: Conversation, message: ChatMessage,
    state: ShellState, session: Session, hidePrefs: SharedPreferences
) {
    // The server delete runs on the IO dispatcher, while hiding is done on the caller's context.
    if (everyone) withContext(Dispatchers.IO) { deleteMessage(session, message) } // delete for everyone
    else hideLocal(hidePrefs, conv.id, message.id)
    // deleted messages leave the list, locally hidden ones are marked hidden
    state.messages = if (everyone) state.messages.filter { it.id != message.id }
        else state.messages.map { if (it.id == message.id) it.copy(hidden = true) else it }
}
