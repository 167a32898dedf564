/*
 * Turns a call join token into an accepted incoming call. The token is resolved on the IO
 * dispatcher. A null result shows a short toast and stops. Otherwise the caller and call details
 * are read from the JSON and passed as an ActiveCall to acceptIncoming, together with the
 * permission launcher, shell state and call engine.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun joinCallFromLink(
    context: Context,
    session: Session,
    joinToken: String,
    callMediaPermission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    shellState: ShellState,
    callEngine: CallEngine,
    callOnly: Boolean,
    scope: CoroutineScope,
    pendingCallPermissionAction: MutableState<(() -> Unit)?>,
    onCallOnlyFinished: () -> Unit
) {
    val j: JSONObject? = withContext(Dispatchers.IO) { resolveJoinLink(session, joinToken) }
    if (j == null) {
        Toast.makeText(context, "Call link expired or invalid", Toast.LENGTH_SHORT).show()
        return
    }
    val caller = j.optJSONObject("caller")
    val callId = j.optString("callId")
    // optString gives an empty string for a missing key, so a caller without fullName yields an
    // empty name. "Call" appears only when the caller object is absent.
    val name = caller?.optString("fullName") ?: "Call"
    val photo = session.api.absUrl(caller?.optString("profilePhoto"))
    // The comparison ignores case. Any other or missing type means a non-video call.
    val video = j.optString("type").equals("VIDEO", true)
    acceptIncoming(
        callMediaPermission,
        shellState,
        context,
        callEngine,
        callOnly,
        scope,
        pendingCallPermissionAction,
        session,
        onCallOnlyFinished,
        ActiveCall(
            callId,
            name,
            photo,
            video,
            false,
            caller?.optString("id").orEmpty(),
            conversationId = j.optString("conversationId")
        )
    )
}
