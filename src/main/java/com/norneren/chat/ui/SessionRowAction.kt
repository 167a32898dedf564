/*
 * Wraps a no-argument callback for one device session, passing it along with the scope, sessions,
 * api, context, peer and durationS to onSessionAction and returning that result.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession
import kotlinx.coroutines.CoroutineScope

internal class SessionRowAction(
    val current: DeviceSession,
    val scope: CoroutineScope,
    val sessions: MutableState<*>,
    val api: Api,
    val context: Context,
    val peer: MutableState<*>,
    val durationS: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return onSessionAction(current, scope, sessions, api, context, peer, durationS)
    }
}
