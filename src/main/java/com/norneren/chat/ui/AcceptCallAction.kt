/*
 * Bundles nine values fixed at construction and passes them to acceptRingingCall each time it is
 * invoked, so one object can stand wherever a no-argument callback is expected.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import kotlinx.coroutines.CoroutineScope

class AcceptCallAction(
    val shellState: ShellState,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val context: Context,
    val engine: CallEngine,
    val flag: Boolean,
    val scope: CoroutineScope,
    val mutableState: MutableState<*>,
    val session: Session,
    val action: () -> Unit,
) : () -> Unit {
    /**
     * Arguments go by position in declared field order. The MutableState and the action lambda are
     * passed as references, not copies, so every call reuses the same state holder and callback.
     */
    override fun invoke(): Unit = acceptRingingCall(shellState, launcher, context, engine, flag, scope, mutableState, session, action)
}
