package com.norneren.chat.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norneren.chat.CallEngine
import com.norneren.chat.CallOnlyRuntime
import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.data.Conversation
import com.norneren.chat.push.LocalNotifier
import com.norneren.chat.push.MessageKeepAliveService
import com.norneren.chat.push.OngoingCallService
import com.norneren.chat.push.PendingPush
import com.norneren.chat.push.PushRegistrar
import com.norneren.chat.util.SoundAndHapticHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The shell's calls (NorneRenChatApp): start, answer, decline, end, the signalling over the
// realtime hub, the call screens over everything; and what notifications hand to the shell.

private const val TAG = "NorneRenCalls"

/** Start a voice call in [conversation] (the root's callback). */
fun startVoiceCall(
    conversation: Conversation, launcher: ManagedActivityResultLauncher<*, *>, scope: CoroutineScope, context: Context,
    pending: MutableState<*>, engine: CallEngine, shellState: ShellState, session: Session, callOnly: Boolean, onCallOnlyFinished: () -> Unit,
) = startCall(conversation, launcher, scope, context, pending, engine, shellState, session, callOnly, onCallOnlyFinished, video = false)

/** Start a video call in [conversation] (the root's callback). */
fun startVideoCall(
    conversation: Conversation, launcher: ManagedActivityResultLauncher<*, *>, scope: CoroutineScope, context: Context,
    pending: MutableState<*>, engine: CallEngine, shellState: ShellState, session: Session, callOnly: Boolean, onCallOnlyFinished: () -> Unit,
) = startCall(conversation, launcher, scope, context, pending, engine, shellState, session, callOnly, onCallOnlyFinished, video = true)

/** Answer the ringing call (the root's callback). */
fun acceptRingingCall(
    shellState: ShellState, launcher: ManagedActivityResultLauncher<*, *>, context: Context, engine: CallEngine, callOnly: Boolean,
    scope: CoroutineScope, pending: MutableState<*>, session: Session, onCallOnlyFinished: () -> Unit,
) {
    val call = shellState.incomingCall ?: return
    acceptIncoming(launcher, shellState, context, engine, callOnly, scope, pending, session, onCallOnlyFinished, call)
}

/** End the call, or let a ringing one go unanswered (the root's callback). */
fun hangUpCall(
    shellState: ShellState, engine: CallEngine, callOnly: Boolean, context: Context, scope: CoroutineScope, session: Session, onCallOnlyFinished: () -> Unit,
) = mainShellFinishCall(shellState, engine, callOnly, context, scope, session, onCallOnlyFinished)

/** Asks for the microphone (and the camera for [video]); [action] runs from [onCallPermissionResult] once they are granted. */
@Suppress("UNCHECKED_CAST")
private fun withCallPermission(launcher: ManagedActivityResultLauncher<*, *>, pending: MutableState<*>, video: Boolean, action: () -> Unit) {
    (pending as MutableState<(() -> Unit)?>).value = action
    val perms = if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
    (launcher as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>).launch(perms)
}

/** The call permission launcher's result: the waiting call action runs when everything asked for was granted. */
internal fun onCallPermissionResult(ctx: Context, pending: MutableState<(() -> Unit)?>, granted: Map<String, Boolean>) {
    val action = pending.value ?: return
    pending.value = null
    if (granted.isNotEmpty() && granted.values.all { it }) action() else InfoToast(ctx, "Allow the microphone (and the camera for video) to make calls")
}

/** The server rings the others in [conversation]; the media engine makes the offer. Ended when not connected after 25 s. */
internal fun startCall(
    conversation: Conversation, launcher: ManagedActivityResultLauncher<*, *>, scope: CoroutineScope, ctx: Context, pending: MutableState<*>,
    engine: CallEngine, st: ShellState, session: Session, callOnly: Boolean, onCallOnlyFinished: () -> Unit, video: Boolean,
) = withCallPermission(launcher, pending, video) {
    scope.launch {
        val group = conversation.type == "GROUP"
        val (callId, ids) = startedRequest(session, conversation.id, video, group, ctx)
        if (callId.isBlank()) return@launch
        val names = if (!group) emptyList() else withContext(Dispatchers.IO) { runCatching { session.api.groupMembers(conversation.id) }.getOrDefault(emptyList()) }
            .filter { it.id in ids }.map { it.fullName }
        val call = ActiveCall(
            callId, conversation.displayName, conversation.otherUser?.profilePhoto ?: conversation.groupAvatar, video, true,
            conversation.otherUser?.id.orEmpty(), group = group, participantIds = ids, participantNames = names, conversationId = conversation.id,
        )
        runCall(call, st, session, ctx, engine, scope, callOnly, onCallOnlyFinished)
        scope.launch { checkOutgoingCallConnected(st, call, ctx, engine, callOnly, scope, session, onCallOnlyFinished, ::mainShellFinishCall) }
    }
}

/** Answers [call]: accepted on the server, then the media engine takes the caller's offer. Ended when not connected after 25 s. */
fun acceptIncoming(
    callMediaPermission: ManagedActivityResultLauncher<*, *>, shellState: ShellState, ctx: Context, callEngine: CallEngine, callOnly: Boolean,
    scope: CoroutineScope, pendingCallPermissionAction: MutableState<*>, session: Session, onCallOnlyFinished: () -> Unit, call: ActiveCall,
) = withCallPermission(callMediaPermission, pendingCallPermissionAction, call.video) {
    scope.launch {
        if (shellState.incomingCall?.id == call.id) shellState.incomingCall = null
        val live = call.copy(accepted = true)
        withContext(Dispatchers.IO) { AcceptCallRequest(session, live)() }.onFailure {
            InfoToast(ctx, it.message ?: "Could not join the call")
            reloadCalls(shellState, session)
            if (callOnly) onCallOnlyFinished()
            return@launch
        }
        val offer = live.remoteOffer ?: withContext(Dispatchers.IO) { PendingOfferFetch(session, live)() }
        runCall(live.copy(remoteOffer = offer), shellState, session, ctx, callEngine, scope, callOnly, onCallOnlyFinished)
        scope.launch { AcceptIncomingTimeout(shellState, live, ctx, callEngine, callOnly, scope, session, onCallOnlyFinished)() }
    }
}

/** [call] becomes the shell's live call with the media engine behind it and the ongoing-call notification. */
private suspend fun runCall(
    call: ActiveCall, st: ShellState, session: Session, ctx: Context, engine: CallEngine, scope: CoroutineScope,
    callOnly: Boolean, onCallOnlyFinished: () -> Unit,
) {
    st.callConnected = false
    st.peerSharingScreen = false
    st.activeCall = call
    engine.listener = CallEngineListener(st, call, session, callOnly, ctx, engine, scope, onCallOnlyFinished)
    val ice = withContext(Dispatchers.IO) { runCatching { iceRequest(session) }.getOrDefault(emptyList()) }
    // The engine is native WebRTC: where it cannot start, the call's signalling goes on without media.
    runCatching {
        engine.start(ice, call.video, asOfferer = call.outgoing)
        if (!call.outgoing) call.remoteOffer?.let { engine.takeOffer(it) }
    }.onFailure { Log.w(TAG, "Call media unavailable: $it") }
    OngoingCallService.start(ctx, call.id, call.otherUserId, call.name, call.video, callOnly)
}

/** Declines the ringing call: rejected on the server and told to the caller. */
internal fun declineIncoming(st: ShellState, session: Session, ctx: Context, scope: CoroutineScope, callOnly: Boolean, onCallOnlyFinished: () -> Unit) {
    val call = st.incomingCall ?: return
    st.incomingCall = null
    scope.launch {
        withContext(Dispatchers.IO) {
            runCatching { rejectIncomingCall(session, call) }
            session.emitCallReject(call.id, call.otherUserId.ifBlank { null })
        }
        reloadCalls(st, session)
        if (callOnly) onCallOnlyFinished()
    }
}

/**
 * Ends the live (or ringing) call: media hung up, ongoing-call notification gone, ended on the
 * server and told to the peers; the history and missed badge reload; call-only mode finishes.
 */
fun mainShellFinishCall(st: ShellState, callEngine: CallEngine, callOnly: Boolean, ctx: Context, scope: CoroutineScope, session: Session, onCallOnlyFinished: () -> Unit) {
    val call = st.activeCall ?: st.incomingCall
    st.activeCall = null
    st.incomingCall = null
    st.callConnected = false
    st.peerSharingScreen = false
    callEngine.listener = null
    runCatching { callEngine.hangup() }
    OngoingCallService.stop(ctx)
    scope.launch {
        if (call != null) withContext(Dispatchers.IO) {
            runCatching { endActiveCall(session, call) }
            mainShellEmitToCallPeers(session, st, "call:end", JSONObject().put("callId", call.id), call)
        }
        reloadCalls(st, session)
        if (callOnly) onCallOnlyFinished()
    }
}

/** Sends [event] to the 1:1 peer or every other participant of a group call over the realtime hub. */
fun mainShellEmitToCallPeers(session: Session, st: ShellState, event: String, payload: JSONObject, call: ActiveCall) {
    val peers = (if (call.group) call.participantIds + call.otherUserId else listOf(call.otherUserId))
        .filter { it.isNotBlank() && it != st.user.id }.distinct()
    if (call.conversationId.isNotBlank()) payload.put("conversationId", call.conversationId)
    if (peers.isEmpty()) session.emitCall(event, payload)
    else peers.forEach { session.emitCall(event, JSONObject(payload.toString()).put("toUserId", it)) }
}

/** Call history and the missed-call badge from the server. */
private suspend fun reloadCalls(st: ShellState, session: Session) {
    refreshCalls(st, session)
    st.missedCount = st.calls.count { it.status.contains("MISSED", true) && !it.outgoing }
}

/** The call a `call:incoming` event describes, seen by [myId]. */
private fun incomingCallOf(d: JSONObject, st: ShellState, session: Session): ActiveCall? {
    val id = d.optString("callId").ifBlank { return null }
    val callerId = d.optString("callerId")
    val ids = d.optJSONArray("participantIds")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
    val others = (ids + callerId).filter { it.isNotBlank() && it != st.user.id }.distinct()
    val conv = st.conversations.firstOrNull { it.id == d.optString("conversationId") }
    val group = others.size > 1 || conv?.type == "GROUP"
    val callerName = d.optString("callerName").ifBlank { d.optJSONObject("caller")?.optString("fullName").orEmpty() }.ifBlank { "Incoming Call" }
    return ActiveCall(
        id, if (group) conv?.displayName ?: callerName else callerName,
        session.api.absUrl(d.optString("callerPhoto").takeIf { it.isNotBlank() && it != "null" }),
        d.optString("callType", d.optString("type")).equals("VIDEO", true), false, callerId,
        group = group, participantIds = others, conversationId = d.optString("conversationId"),
    )
}

/**
 * The realtime hub's call events applied to the shell: a call rings (unless the call-only
 * activity has it), the offer, answer and ICE candidates go to the media engine, the peer's
 * screen share shows, and a decline (1:1) or end closes the call.
 */
internal fun listenCalls(session: Session, st: ShellState, scope: CoroutineScope, ctx: Context, engine: CallEngine, callOnly: Boolean, onCallOnlyFinished: () -> Unit) {
    fun live(d: JSONObject) = st.activeCall?.takeIf { it.id == d.optString("callId") }
    session.onIncomingCall { d ->
        scope.launch {
            val id = d.optString("callId")
            if (callOnly || id == CallOnlyRuntime.callId || st.activeCall?.id == id || st.incomingCall?.id == id) return@launch
            st.incomingCall = incomingCallOf(d, st, session)
        }
    }
    session.onCallEvent("call:offer") { d ->
        scope.launch {
            val offer = d.optJSONObject("offer")?.toString() ?: return@launch
            st.incomingCall?.takeIf { it.id == d.optString("callId") }?.let { st.incomingCall = it.copy(remoteOffer = offer) }
            live(d)?.let { st.activeCall = it.copy(remoteOffer = offer); runCatching { engine.takeOffer(offer) } }
        }
    }
    session.onCallEvent("call:accept") { d ->
        scope.launch {
            val call = live(d) ?: return@launch
            st.activeCall = call.copy(accepted = true)
            d.optJSONObject("answer")?.let { runCatching { engine.takeAnswer(it.toString()) } }
        }
    }
    session.onCallEvent("call:ice") { d -> scope.launch { if (live(d) != null) runCatching { engine.addRemoteIce(d) } } }
    session.onCallEvent("call:screen") { d -> scope.launch { if (live(d) != null) st.peerSharingScreen = d.optBoolean("sharing") } }
    for (event in listOf("call:reject", "call:end")) session.onCallEvent(event) { d ->
        scope.launch {
            val call = (st.activeCall ?: st.incomingCall)?.takeIf { it.id == d.optString("callId") } ?: return@launch
            // In a group call one member's decline leaves the call to the others.
            if (event == "call:reject" && call.group) return@launch
            if (event == "call:reject") InfoToast(ctx, "${call.name} declined the call")
            mainShellFinishCall(st, engine, callOnly, ctx, scope, session, onCallOnlyFinished)
        }
    }
}

/**
 * The root's call and push wiring: call events, the pushes MainActivity and IncomingCallActivity
 * hand over (consumed when the activity resumes), the End action of the ongoing-call notification,
 * and, outside call-only mode, the push token, the keep-alive service, the message notification
 * while in the background and the media engine warmed up.
 */
@Composable
internal fun ShellCallsAndPush(
    session: Session, st: ShellState, scope: CoroutineScope, ctx: Context, engine: CallEngine, launcher: ManagedActivityResultLauncher<*, *>,
    pending: MutableState<(() -> Unit)?>, callOnly: Boolean, onCallOnlyFinished: () -> Unit, openChat: suspend (String) -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(engine) { onDispose { runCatching { engine.release() } } }
    LaunchedEffect(session) {
        listenCalls(session, st, scope, ctx, engine, callOnly, onCallOnlyFinished)
        if (callOnly) return@LaunchedEffect
        notifyNewMessages(session, st, ctx, owner.lifecycle)
        PushRegistrar.register(session)
        MessageKeepAliveService.start(ctx)
        withContext(Dispatchers.IO) { prepareCall(engine, session) }
    }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            scope.launch {
                if (callOnly) {
                    val (call, autoAccept) = CallOnlyRuntime.take() ?: run { if (st.activeCall == null && st.incomingCall == null) onCallOnlyFinished(); return@launch }
                    if (autoAccept) acceptIncoming(launcher, st, ctx, engine, true, scope, pending, session, onCallOnlyFinished, call) else st.incomingCall = call
                    return@launch
                }
                PendingPush.consumeIncoming()?.takeIf { it.id != CallOnlyRuntime.callId && st.activeCall?.id != it.id }?.let { st.incomingCall = it }
                PendingPush.joinCallToken?.let { token ->
                    PendingPush.joinCallToken = null
                    @Suppress("UNCHECKED_CAST")
                    joinCallFromLink(ctx, session, token, launcher as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, st, engine, false, scope, pending, onCallOnlyFinished)
                }
                PendingPush.consumeConversation()?.let { openChat(it) }
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    // The ongoing-call notification's End action (CallActionReceiver) leaves the call's id.
    LaunchedEffect(st.activeCall?.id) {
        val id = st.activeCall?.id ?: return@LaunchedEffect
        while (PendingPush.endCallId != id) delay(500)
        PendingPush.consumeEndCall()
        mainShellFinishCall(st, engine, callOnly, ctx, scope, session, onCallOnlyFinished)
    }
}

/** A message from someone else, while the app is in the background, raises the local notification with the chime (not for a muted chat). */
private fun notifyNewMessages(session: Session, st: ShellState, ctx: Context, lifecycle: Lifecycle) {
    val me = st.user.id
    session.onNewMessage { d ->
        if (session.user?.id != me || lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@onNewMessage
        val m = session.api.parseMessage(d, me)?.takeIf { !it.mine } ?: return@onNewMessage
        val conv = st.conversations.firstOrNull { it.id == m.conversationId }
        if (conv?.isMuted == true) return@onNewMessage
        LocalNotifier.message(ctx, m.conversationId, conv?.displayName ?: m.senderName, m.content)
        SoundAndHapticHelper.playChimeAndVibrate(ctx)
    }
}

/**
 * The call over the shell: the ringing call (answer, decline, or missed after 45 s), else the
 * live one with its controls, screen share (after the system's capture consent) and call link.
 */
@Composable
internal fun CallLayer(
    st: ShellState, session: Session, scope: CoroutineScope, ctx: Context, engine: CallEngine, launcher: ManagedActivityResultLauncher<*, *>,
    pending: MutableState<(() -> Unit)?>, callOnly: Boolean, onCallOnlyFinished: () -> Unit,
) {
    val finish = FinishCallAction(st, engine, callOnly, ctx, scope, session, onCallOnlyFinished)
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) shareScreen(st, session, engine, ctx, data)
    }
    val ringing = st.incomingCall
    val call = st.activeCall
    when {
        ringing != null -> IncomingCallScreen(
            ringing, onAccept = AcceptCallAction(st, launcher, ctx, engine, callOnly, scope, pending, session, onCallOnlyFinished),
            onReject = { declineIncoming(st, session, ctx, scope, callOnly, onCallOnlyFinished) }, onTimeout = finish,
        )
        call != null -> ActiveCallScreen(
            call, engine, st.callConnected, onEnd = finish,
            onMute = { engine.setMuted(it) }, onSpeaker = { engine.setSpeaker(it) }, onCamera = { engine.setCamera(it) }, onFlip = { engine.switchCamera() },
            onShareScreen = { capture.launch(ctx.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) },
            onStopShare = {
                engine.stopScreenShare()
                st.activeCall = st.activeCall?.copy(sharingScreen = false)
                mainShellEmitToCallPeers(session, st, "call:screen", JSONObject().put("callId", call.id).put("sharing", false), call)
            },
            onCallLink = { copyCallLink(call.conversationId, call.video, session, ctx, scope) },
            remoteSharing = st.peerSharingScreen,
        )
        else -> Box(Modifier.fillMaxSize().background(Color(0xFF111827)))
    }
}

/** The screen goes to the peer once the user consented; where the media engine cannot capture, the call goes on without it. */
private fun shareScreen(st: ShellState, session: Session, engine: CallEngine, ctx: Context, consent: Intent) {
    val call = st.activeCall ?: return
    runCatching { engine.startScreenShare(consent) }.onFailure { Log.w(TAG, "Screen share unavailable: $it") }
    if (!engine.sharingScreen) { InfoToast(ctx, "Screen sharing is not available"); return }
    st.activeCall = call.copy(sharingScreen = true)
    mainShellEmitToCallPeers(session, st, "call:screen", JSONObject().put("callId", call.id).put("sharing", true), call)
}

/** A join link for a call in the chat, copied to the clipboard. */
internal fun copyCallLink(conversationId: String, video: Boolean, session: Session, ctx: Context, scope: CoroutineScope) {
    scope.launch {
        withContext(Dispatchers.IO) { createCallLinkResult(session, conversationId, video) }
            .onSuccess { (_, url) ->
                ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Call link", url))
                InfoToast(ctx, "Call link copied")
            }
            .onFailure { InfoToast(ctx, it.message ?: "Could not create a call link") }
    }
}

/** The direct chat with [userId] (made when needed), for calling from the Calls and Friends tabs. */
internal suspend fun directConversation(st: ShellState, session: Session, ctx: Context, userId: String): Conversation? = withContext(Dispatchers.IO) {
    runCatching {
        val id = session.api.createDirect(userId)
        session.api.conversations(includeArchived = true, myId = st.user.id).first { it.id == id }
    }
}.onFailure { InfoToast(ctx, it.message ?: "Could not start the call") }.getOrNull()
