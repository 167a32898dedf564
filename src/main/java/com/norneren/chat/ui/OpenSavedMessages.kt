/*
 * Looks up the saved-messages chat id off the calling thread, reloads the chat list, then finds
 * the matching conversation locally or through a direct fetch. A found conversation is added to
 * the shell's list if absent and opened; otherwise a toast is shown and chats reload again.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Opens the Saved Messages chat. */
internal suspend fun openSavedMessages(
    ctx: Context, st: ShellState, session: Session, scope: CoroutineScope,
    isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: android.content.SharedPreferences, pinPrefs: android.content.SharedPreferences,
    syncJob: androidx.compose.runtime.MutableState<Job?>,
    runningSafeBalance: androidx.compose.runtime.MutableDoubleState,
    hidePrefs: android.content.SharedPreferences
) {
    val id = withContext(Dispatchers.IO) { savedMessagesId(session) }
    // A null or blank id means the lookup failed, so nothing else runs.
    if (id.isNullOrBlank()) { Toast.makeText(ctx, "Could not open saved messages", Toast.LENGTH_SHORT).show(); return }
    reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
    // Falls back to a direct fetch when the chat is not in st.conversations.
    val conv = st.conversations.firstOrNull { it.id == id }
        ?: withContext(Dispatchers.IO) { fetchConversations(isPlayerRole, officialBookieConv) }.firstOrNull { it.id == id }
    if (conv != null) {
        // Appends only when missing, so the same id is never listed twice.
        st.conversations = if (st.conversations.any { it.id == conv.id }) st.conversations else st.conversations + conv
        openConversation(st, scope, themePrefs, ctx, pinPrefs, session, syncJob, runningSafeBalance, hidePrefs, conv)
    } else {
        // Reached only when neither the local list nor the fetch has the id.
        Toast.makeText(ctx, "Saved messages ready — pull to refresh", Toast.LENGTH_SHORT).show()
        reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
    }
}
