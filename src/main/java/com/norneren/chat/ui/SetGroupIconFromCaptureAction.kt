package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class SetGroupIconFromCaptureAction(
    val context: Context,
    val shellState: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (Uri) -> Unit {
    /**
     * The Uri is forwarded unchecked; the fields match SetGroupIconAction but feed a different
     * target.
     */
    override fun invoke(uri: Uri): Unit = launchSetGroupIconFromCapture(context, shellState, scope, session, flag, conversation, uri)
}
