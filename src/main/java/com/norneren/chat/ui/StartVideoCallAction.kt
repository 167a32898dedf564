/*
 * Holds ten values captured when it is built and, each time it is invoked as a plain () -> Unit,
 * hands all of them unchanged to startVideoCall.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * Differs from StartVoiceCallAction only in its target, startVideoCall; a mix-up
 * between them still compiles.
 */
class StartVideoCallAction(
    val conversation: Conversation,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val scope: CoroutineScope,
    val context: Context,
    val mutableState: MutableState<*>,
    val engine: CallEngine,
    val shellState: ShellState,
    val session: Session,
    val flag: Boolean,
    val action: () -> Unit,
) : () -> Unit {
    /**
     * The arguments go by position, and every field here has a distinct type, so a reorder fails
     * to compile.
     */
    override fun invoke(): Unit = startVideoCall(conversation, launcher, scope, context, mutableState, engine, shellState, session, flag, action)
}
