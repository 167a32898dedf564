package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * Has the same field list as StartVideoCallAction but calls startVoiceCall, so the
 * type checker cannot tell the two apart if swapped.
 */
class StartVoiceCallAction(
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
    override fun invoke(): Unit = startVoiceCall(conversation, launcher, scope, context, mutableState, engine, shellState, session, flag, action)
}
