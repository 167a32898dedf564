/*
 * Passes call engine events on to the call's peers and to ShellState. Local SDP and ICE candidates
 * are wrapped in JSON payloads tagged with the call id and emitted to the peers. A connect event
 * sets the shared callConnected flag. A connection-failure error ends the call through
 * mainShellFinishCall.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.CallEngine
import com.norneren.chat.CallOnlyRuntime
import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Forwards call engine events to the call peers and the shell state.
class CallEngineListener(
    private val st: ShellState,
    private val call: ActiveCall,
    private val session: Session,
    private val callOnly: Boolean,
    private val ctx: Context,
    private val callEngine: CallEngine,
    private val scope: CoroutineScope,
    private val onCallOnlyFinished: () -> Unit,
) : CallEngine.Listener {
    override fun onLocalSdp(type: String, json: JSONObject) {
        // Uses the shell's current call when there is one, and otherwise the call captured at
        // construction.
        val live = st.activeCall ?: call
        val payload = JSONObject().put("callId", live.id)
        if (type == "offer") {
            // An offer states its media type, VIDEO or AUDIO taken from live.video. Any type other
            // than "offer" is sent as a call:accept answer.
            payload.put("type", if (live.video) "VIDEO" else "AUDIO").put("offer", json)
            mainShellEmitToCallPeers(session, st, "call:offer", payload, live)
            // The offer is also saved on the server from a separate thread, and any failure there
            // is ignored.
            Thread { runCatching { session.api.saveCallOffer(live.id, json) } }.start()
        } else {
            payload.put("answer", json)
            mainShellEmitToCallPeers(session, st, "call:accept", payload, live)
        }
    }

    override fun onIce(json: JSONObject) {
        val live = st.activeCall ?: call
        val payload = JSONObject().put("callId", live.id).put("candidate", json)
        mainShellEmitToCallPeers(session, st, "call:ice", payload, live)
    }

    override fun onConnected() {
        st.callConnected = true
        if (callOnly) CallOnlyRuntime.markConnected()
    }

    override fun onError(message: String) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        // Only messages containing "connection failed", in any case, end the call. Other errors
        // only show the toast.
        if (message.contains("connection failed", ignoreCase = true)) {
            mainShellFinishCall(
                st,
                callEngine,
                callOnly,
                ctx,
                scope,
                session,
                onCallOnlyFinished
            )
        }
    }

    override fun onRemoteVideo(has: Boolean) {}
}
