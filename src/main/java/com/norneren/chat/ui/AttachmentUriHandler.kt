/*
 * Wraps a nullable Uri callback as an object that keeps six captured values and passes them, with
 * the Uri last, to handleUri.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** URI callback that forwards its captured shell and conversation context. */
internal class AttachmentUriHandler(
    val state: ShellState,
    val context: Context,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (Uri?) -> Unit {
    /**
     * A null uri is forwarded as is, with no check here.
     */
    override fun invoke(uri: Uri?) = handleUri(state, context, scope, session, flag, conversation, uri)
}
