/*
 * Holds twelve values and, given a DisposableEffectScope, passes them with that scope to
 * norneRenChatAppLambda180, returning its DisposableEffectResult. This is the shape Compose's
 * DisposableEffect expects, and Compose disposes the result when the effect leaves composition or
 * restarts.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.norneren.chat.Session
import kotlinx.coroutines.CoroutineScope

class NorneRenChatAppLambda180(
    val owner: LifecycleOwner,
    val session: Session,
    val flag: Boolean,
    val otherFlag: Boolean,
    val shellState: ShellState,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val context: Context,
    val doubleState: MutableDoubleState,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The effect scope goes last, after all stored fields. The result is returned as it is.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult = norneRenChatAppLambda180(owner, session, flag, otherFlag, shellState, scope, firstState, context, doubleState, secondState, thirdState, fourthState, effectScope)
}
