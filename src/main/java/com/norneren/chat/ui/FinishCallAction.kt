/*
 * Stores seven values and, whenever this no-argument callback runs, passes them unchanged and in
 * declared order to hangUpCall.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import kotlinx.coroutines.CoroutineScope

class FinishCallAction(
    val shellState: ShellState,
    val engine: CallEngine,
    val flag: Boolean,
    val context: Context,
    val scope: CoroutineScope,
    val session: Session,
    val action: () -> Unit,
) : () -> Unit {
    /**
     * Nothing is kept between calls; every invocation calls hangUpCall again with the same
     * references.
     */
    override fun invoke(): Unit = hangUpCall(shellState, engine, flag, context, scope, session, action)
}
