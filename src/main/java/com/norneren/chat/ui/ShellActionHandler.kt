/*
 * Wraps a no-argument callback as an object holding eight captured values, including nullable
 * conversation and visibility states, and passes them in declaration order to handleShellAction.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** No-argument shell callback that forwards its captured shell state. */
internal class ShellActionHandler(
    val flag: Boolean,
    val state: ShellState,
    val session: Session,
    val scope: CoroutineScope,
    val conversationState: MutableState<Conversation?>,
    val context: Context,
    val progress: MutableDoubleState,
    val visibleState: MutableState<Boolean?>,
) : () -> Unit {
    /**
     * The MutableState and MutableDoubleState holders themselves are passed, not their current
     * values, so handleShellAction works with whatever they hold at call time.
     */
    override fun invoke() = handleShellAction(flag, state, session, scope, conversationState, context, progress, visibleState)
}
