/*
 * Turns launchSetGroupIcon into a one-argument Uri callback: the context, shell state, scope,
 * session, flag and conversation are fixed at construction, and only the Uri arrives per call.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance stays bound to the conversation it was built with, even if the open chat changes
 * later.
 */
class SetGroupIconAction(
    val context: Context,
    val shellState: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (Uri) -> Unit {
    /**
     * The Uri is forwarded as given, with no check made here.
     */
    override fun invoke(it: Uri): Unit = launchSetGroupIcon(context, shellState, scope, session, flag, conversation, it)
}
