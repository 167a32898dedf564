/*
 * Wraps a no-argument callback that passes its captured scope, api, both state holders and context
 * to applySelfDestruct and returns whatever that call returns.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope

internal class ApplySelfDestructAction(
    val scope: CoroutineScope,
    val api: Api,
    val destructDays: MutableState<*>,
    val destructApplied: MutableState<*>,
    val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        return applySelfDestruct(scope, api, destructDays, destructApplied, context)
    }
}
