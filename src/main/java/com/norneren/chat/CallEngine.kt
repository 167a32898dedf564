/*
 * Runs one peer-to-peer WebRTC call. prepare builds the shared EGL context and
 * PeerConnectionFactory once. start then builds a fresh peer connection with local audio, and
 * camera video when asked. The offer or answer path exchanges SDP and ICE as JSON through the
 * Listener. Remote candidates wait in pendingIce until a remote description is applied, and are
 * then flushed. WebRTC callbacks can arrive on other threads, so results are posted to the main
 * looper before the listener sees them. hangup tears down the peer and audio routing, and release
 * also frees the factory.
 */
package com.norneren.chat

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One 1:1 WebRTC call (audio + optional video) for this phone.
 *
 * We are either the OFFERER or the ANSWERER (we take the offer and produce an answer).
 * This class only produces and consumes the SDP / ICE JSON via the [Listener] callbacks.
 */
class CallEngine(context: Context) {

    /**
     * Most engine calls into this listener are posted through the main handler. The exception is
     * the onError raised by takeOffer and takeAnswer when the JSON can't be parsed, which runs on
     * the caller's thread.
     */
    interface Listener {
        fun onConnected()
        fun onError(message: String)
        /**
         * The object has candidate, sdpMid and sdpMLineIndex keys, the same flat shape
         * addRemoteIce reads back.
         */
        fun onIce(json: JSONObject)
        /**
         * json is built by sdpJson as {type, sdp}, a shape parseSdp accepts directly.
         */
        fun onLocalSdp(type: String, json: JSONObject)   // "offer" | "answer"
        fun onRemoteVideo(has: Boolean)
    }

    var listener: Listener? = null
    /**
     * Set only at the end of startScreenShare; cleared by stopScreenShare and hangup.
     */
    var sharingScreen: Boolean = false
        private set
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lets prepare build the factory and EGL context once; release sets it false so the next
     * prepare rebuilds them.
     */
    private val inited = AtomicBoolean(false)

    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Holds remote candidates until remoteSet is true. The list is also the lock for the
     * queue-or-apply check in addRemoteIce and for flushIce.
     */
    private val pendingIce = mutableListOf<IceCandidate>()

    // current call intent
    private var wantsVideo = false
    /**
     * Becomes true when setRemoteDescription succeeds in takeOffer or takeAnswer; closePeer resets
     * it for the next call.
     */
    private var remoteSet = false
    /**
     * Written from the WebRTC observer thread, hence volatile.
     */
    @Volatile private var iceConnected = false

    /** Shared EGL for SurfaceViewRenderer.init */
    fun getEglContext(): EglBase.Context? = egl?.eglBaseContext

    /**
     * Synchronized so two concurrent calls cannot both pass the inited check. initialize must run
     * before the factory builder. The encoder and decoder factories use the same EGL context that
     * getEglContext hands to renderers.
     */
    @Synchronized
    fun prepare() {
        if (inited.get()) return
        val opts = PeerConnectionFactory.InitializationOptions.builder(app)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(opts)

        egl = EglBase.create()
        val enc = DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true)
        val dec = DefaultVideoDecoderFactory(egl!!.eglBaseContext)
        val adm = JavaAudioDeviceModule.builder(app)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(enc)
            .setVideoDecoderFactory(dec)
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
        inited.set(true)
    }

    /**
     * Posted to the main thread. If no local video track exists yet, the view is only stored, and
     * startCameraCapture adds it as a sink once it builds a track.
     */
    fun attachLocal(view: SurfaceViewRenderer) {
        main.post {
            localRenderer = view
            videoTrack?.addSink(view)
        }
    }

    /**
     * If remote video has not arrived yet, only the view is stored; onTrack adds it as a sink
     * later.
     */
    fun attachRemote(view: SurfaceViewRenderer) {
        main.post {
            remoteRenderer = view
            remoteVideoTrack?.addSink(view)
        }
    }

    // ---------- lifecycle ----------------------------------------------

    /** Create the peer connection + local media, then create an offer when we are the offerer. */
    fun start(iceServers: List<JSONObject>, video: Boolean, asOfferer: Boolean) {
        // prepare returns at once after the first run, so start can be the first method a caller
        // uses.
        prepare()
        wantsVideo = video
        // Runs before anything new is created, so a second start disposes the previous connection,
        // tracks and queued candidates.
        closePeer()  // idempotent

        // Each JSON entry gives zero or one server. If none yields a URL, for example with an
        // empty list or entries lacking urls and url, the two default STUN servers are used.
        val rtcIce = iceServers.flatMap { parseIce(it) }.ifEmpty { defaultIce() }
        val config = PeerConnection.RTCConfiguration(rtcIce).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering continues after the first pass, so onIceCandidate can fire well into the
            // call.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate ?: return
                val j = JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                // The JSON is built on the WebRTC thread, and only the listener call is posted to
                // the main thread.
                main.post { listener?.onIce(j) }
            }
            override fun onTrack(transceiver: RtpTransceiver?) {
                // Remote audio tracks are ignored here; only a remote video track needs a renderer
                // sink.
                val track = transceiver?.receiver?.track() ?: return
                if (track.kind() == "video") {
                    val vt = track as VideoTrack
                    // Kept so a renderer attached later through attachRemote can be added as a
                    // sink.
                    remoteVideoTrack = vt
                    main.post {
                        remoteRenderer?.let { vt.addSink(it) }
                        listener?.onRemoteVideo(true)
                    }
                }
            }
            // CONNECTED and COMPLETED both report onConnected, so the listener can get it more
            // than once per call. FAILED reports an error. DISCONNECTED only clears the flag,
            // since ICE can recover from it.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (state == PeerConnection.IceConnectionState.CONNECTED ||
                    state == PeerConnection.IceConnectionState.COMPLETED) {
                    iceConnected = true
                    main.post { listener?.onConnected() }
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    iceConnected = false
                    main.post { listener?.onError("Call network connection failed") }
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    iceConnected = false
                }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream?>?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        }
        pc = factory?.createPeerConnection(config, observer)

        // Tracks are added before any offer is created, so the offer carries their media sections.
        addLocalTracks(video)

        requestAudioFocus()

        if (asOfferer) {
            // The local description is applied through emptySdp, which discards its outcome, and
            // the offer JSON is posted to the listener at the same time.
            pc?.createOffer(sdpObserver { sdp ->
                pc?.setLocalDescription(emptySdp(), sdp)
                main.post { listener?.onLocalSdp("offer", sdpJson(sdp)) }
            }, mediaConstraints(video))
        }
        // Video calls default to the loudspeaker; audio-only calls prefer a headset, then the
        // earpiece.
        setSpeaker(video)
    }

    /** Apply remote offer (callee path). */
    fun takeOffer(offerJson: String) {
        // Invalid JSON or a blank sdp field is reported at once, on the calling thread.
        val sdp = parseSdp(offerJson) ?: run { listener?.onError("Call offer was missing"); return }
        // start must run first; with no peer connection the offer is dropped without any callback.
        val conn = pc ?: return
        conn.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // remoteSet is raised before flushIce, so candidates arriving from now on go
                // straight to the connection instead of the queue.
                remoteSet = true
                flushIce()
                // The answer's video constraint comes from the video flag this side passed to
                // start, not from the offer.
                conn.createAnswer(sdpObserver { answer ->
                    conn.setLocalDescription(emptySdp(), answer)
                    main.post { listener?.onLocalSdp("answer", sdpJson(answer)) }
                }, mediaConstraints(wantsVideo))
            }
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetFailure(e: String?) { main.post { listener?.onError(e ?: "setRemote failed") } }
        }, sdp)
    }

    /** Apply remote answer (caller path). */
    fun takeAnswer(answerJson: String) {
        // Like takeOffer, a missing or unparsable answer and a failed set are reported.
        val sdp = parseSdp(answerJson) ?: run { listener?.onError("Call answer was missing"); return }
        // With no peer connection, nothing happens and no callback follows.
        pc?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() { remoteSet = true; flushIce() }
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetFailure(e: String?) { main.post { listener?.onError(e ?: "setRemote failed") } }
        }, sdp)
    }

    /** Queue or apply a remote ICE candidate. */
    fun addRemoteIce(json: JSONObject) {
        // Accepts the candidate fields nested under a candidate object, or flat. In the flat shape
        // candidate is a string, optJSONObject returns null, and json itself is read.
        val obj = json.optJSONObject("candidate") ?: json
        // A missing or blank candidate string is dropped without error.
        val cand = obj.optString("candidate").takeIf { it.isNotBlank() } ?: return
        // A missing sdpMid becomes an empty string and a missing sdpMLineIndex becomes 0, the opt
        // defaults.
        val ice = IceCandidate(obj.optString("sdpMid"), obj.optInt("sdpMLineIndex"), cand)
        // Candidates that arrive before the remote description is applied are queued, because the
        // peer connection rejects candidates with no remote description. The check and the list are
        // synchronized because WebRTC callbacks and the caller may run on different threads.
        synchronized(pendingIce) { if (!remoteSet) { pendingIce.add(ice); return } }
        // Applied outside the lock once the remote description is known.
        pc?.addIceCandidate(ice)
    }

    // ---------- controls ------------------------------------------------

    fun setMuted(muted: Boolean) { audioTrack?.setEnabled(!muted) }
    /**
     * Only a camera capturer is restarted, at the same 640x480, 24 fps used by startCameraCapture.
     * stopCapture applies to whatever capturer is active, including a screen capturer. Any
     * capturer exception is swallowed.
     */
    fun setCamera(on: Boolean) {
        videoTrack?.setEnabled(on)
        runCatching { if (on) (capturer as? CameraVideoCapturer)?.startCapture(640, 480, 24) else capturer?.stopCapture() }
    }
    /**
     * MODE_IN_COMMUNICATION is set before routing. On S and above, the first available device in
     * preference order wins, and return skips the legacy flag. Example: on=false with a wired
     * headset and earpiece but no Bluetooth gives the wired headset. If no listed device is
     * available, it falls through to the speakerphone flag.
     */
    fun setSpeaker(on: Boolean) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Route via availableCommunicationDevices instead of the deprecated speakerphone flag.
            val preference = if (on) listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            else listOf(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            for (type in preference) {
                val device = am.availableCommunicationDevices.firstOrNull { it.type == type }
                if (device != null) { am.setCommunicationDevice(device); return }
            }
        }
        @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
    }
    /**
     * Does nothing while screen sharing, since the capturer is then not a camera capturer.
     */
    fun switchCamera() { (capturer as? CameraVideoCapturer)?.switchCamera(null) }

    /**
     * Stream this phone's screen to the peer by swapping the outgoing video track to a
     * MediaProjection-backed capturer; a new offer is sent when there was no video sender yet.
     */
    fun startScreenShare(permissionData: Intent) {
        prepare()
        ScreenShareService.start(app)
        val metrics = app.resources.displayMetrics
        // Both sides are clamped independently. Example: a 1080x2400 portrait screen captures at
        // 1080x1920, and a 2400x1080 landscape one at 1280x1080.
        val width = metrics.widthPixels.coerceIn(480, 1280)
        val height = metrics.heightPixels.coerceIn(720, 1920)

        // The camera capturer is stopped and disposed before the screen capturer takes its place
        // in capturer.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null

        val cap = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {
            // When the projection ends from outside, sharing is torn down on the main thread as if
            // stopScreenShare were called directly.
            override fun onStop() { main.post { stopScreenShare() } }
        })
        val factory = factory ?: return
        // true marks the new source as a screencast.
        val source = factory.createVideoSource(true) ?: return
        videoSource?.dispose(); videoSource = source
        surfaceHelper?.dispose()
        // The previous capture helper is disposed before a new one is created for the screen
        // capturer.
        surfaceHelper = SurfaceTextureHelper.create("ScreenCapture", egl!!.eglBaseContext)
        cap.initialize(surfaceHelper, app, source.capturerObserver)
        cap.startCapture(width, height, 15)
        capturer = cap

        val newTrack = factory.createVideoTrack("screen0", source)
        newTrack?.setEnabled(true)
        // With an existing video sender the track is swapped in place, with no new offer. Passing
        // false keeps ownership of the new track here, so only the engine disposes it.
        val videoSender = pc?.senders?.firstOrNull { (it.track()?.kind() == "video") }
        if (videoSender != null) {
            runCatching { videoTrack?.dispose() }
            videoSender.setTrack(newTrack, false)
            videoTrack = newTrack
            localRenderer?.let { newTrack?.addSink(it) }
        } else {
            videoTrack = newTrack
            // A new sender changes the session, so a fresh offer goes to the listener, and the
            // peer's reply must come back through takeAnswer.
            pc?.addTrack(videoTrack, listOf("stream0"))
            pc?.createOffer(sdpObserver { sdp ->
                pc?.setLocalDescription(emptySdp(), sdp)
                main.post { listener?.onLocalSdp("offer", sdpJson(sdp)) }
            }, mediaConstraints(true))
        }
        sharingScreen = true
    }

    /**
     * The guard makes repeat calls, and calls after hangup, do nothing.
     */
    fun stopScreenShare() {
        if (!sharingScreen) return
        sharingScreen = false
        ScreenShareService.stop(app)
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        // In a video call the camera is restarted and its track replaces the screen track in the
        // sender. Otherwise the screen track stays on the sender, disabled.
        if (wantsVideo) startCameraCapture() else videoTrack?.setEnabled(false)
    }

    /**
     * Audio cleanup is wrapped in runCatching so a failure there can't abort hangup. On S and
     * above, clearCommunicationDevice undoes the routing chosen by setSpeaker.
     */
    fun hangup() {
        if (sharingScreen) { sharingScreen = false; ScreenShareService.stop(app) }
        closePeer()
        runCatching {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            abandonAudioFocus(am)
            am.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
        }
    }

    /**
     * hangup runs first because the peer connection and tracks come from the factory. Resetting
     * inited lets a later prepare rebuild everything.
     */
    fun release() {
        hangup()
        factory?.dispose(); factory = null
        egl?.release(); egl = null
        inited.set(false)
    }

    // ---------- helpers -------------------------------------------------

    private fun addLocalTracks(video: Boolean) {
        // Audio is always sent; video is added only for video calls.
        val f = factory ?: return
        audioSource = f.createAudioSource(MediaConstraints())
        audioTrack = f.createAudioTrack("audio0", audioSource)
        audioTrack?.setEnabled(true)
        pc?.addTrack(audioTrack, listOf("stream0"))
        if (video) startCameraCapture()
    }

    /**
     * Prefers the first front-facing camera, else the first camera of any kind. With no camera, a
     * track is still created on a source that never receives frames.
     */
    private fun startCameraCapture() {
        val f = factory ?: return
        videoSource?.dispose()
        videoSource = f.createVideoSource(false)
        val enumerator = Camera2Enumerator(app)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        if (name != null) {
            capturer = enumerator.createCapturer(name, null)
            surfaceHelper?.dispose()
            surfaceHelper = SurfaceTextureHelper.create("CaptureThread", egl!!.eglBaseContext)
            capturer?.initialize(surfaceHelper, app, videoSource!!.capturerObserver)
            capturer?.startCapture(640, 480, 24)
        }
        val newTrack = f.createVideoTrack("video0", videoSource)
        newTrack.setEnabled(true)
        // A sender already holding video, for example after a screen share, gets the new track in
        // place with no renegotiation. false keeps ownership of the track in the engine.
        val videoSender = pc?.senders?.firstOrNull { it.track()?.kind() == "video" }
        if (videoSender != null) {
            runCatching { videoTrack?.dispose() }
            videoSender.setTrack(newTrack, false)
            videoTrack = newTrack
        } else {
            videoTrack = newTrack
            pc?.addTrack(videoTrack, listOf("stream0"))
        }
        localRenderer?.let { newTrack.addSink(it) }
    }

    /**
     * Called once the remote description is set; queued candidates are applied in arrival order
     * and the queue is emptied.
     */
    private fun flushIce() {
        synchronized(pendingIce) {
            for (c in pendingIce) pc?.addIceCandidate(c)
            pendingIce.clear()
        }
    }

    /**
     * The capturer stops before its helper and source are disposed, and tracks are disposed before
     * their sources. The connection is closed before dispose. All per-call flags are reset so the
     * next start begins clean.
     */
    private fun closePeer() {
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        videoTrack?.dispose(); audioTrack?.dispose()
        videoSource?.dispose(); audioSource?.dispose()
        videoTrack = null; audioTrack = null; videoSource = null; audioSource = null
        pc?.close(); pc?.dispose(); pc = null
        remoteVideoTrack = null
        remoteSet = false
        iceConnected = false
        synchronized(pendingIce) { pendingIce.clear() }
    }

    /**
     * Audio is always requested from the peer; video is requested only when the call wants it.
     */
    private fun mediaConstraints(video: Boolean) = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
    }

    private fun sdpJson(sdp: SessionDescription) =
        JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description)

    /**
     * Example: {"answer":{"type":"answer","sdp":"..."}} yields an ANSWER. Any other type,
     * including a missing one, is treated as an OFFER. Invalid JSON or a blank sdp gives null.
     */
    private fun parseSdp(raw: String): SessionDescription? {
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // accept either {type,sdp} or {offer:{...}} / {answer:{...}}
        val inner = j.optJSONObject("offer") ?: j.optJSONObject("answer") ?: j
        val type = inner.optString("type")
        val desc = inner.optString("sdp")
        if (desc.isBlank()) return null
        val sdpType = if (type == "answer") SessionDescription.Type.ANSWER else SessionDescription.Type.OFFER
        return SessionDescription(sdpType, desc)
    }

    /**
     * Only creation results matter. A null description is ignored, a creation failure is posted to
     * the listener, and set results are discarded.
     */
    private fun sdpObserver(onOk: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) { if (sdp != null) onOk(sdp) }
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) { main.post { listener?.onError(e ?: "SDP failed") } }
        override fun onSetFailure(e: String?) {}
    }

    /**
     * Discards every outcome of setLocalDescription.
     */
    private fun emptySdp() = object : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }

    /**
     * urls may be a string or an array; the single url key is a fallback. Credentials are set only
     * when both username and credential are present. Example:
     * {"urls":["turn:a","turn:b"],"username":"u"} gives one server with two URLs and no
     * credentials.
     */
    private fun parseIce(o: JSONObject): List<PeerConnection.IceServer> {
        val urls = mutableListOf<String>()
        val u = o.opt("urls")
        if (u is String) urls.add(u)
        else if (u is JSONArray) for (i in 0 until u.length()) urls.add(u.optString(i))
        if (urls.isEmpty()) { val s = o.optString("url"); if (s.isNotBlank()) urls.add(s) }
        if (urls.isEmpty()) return emptyList()
        val user = o.optString("username").takeIf { it.isNotBlank() }
        val pass = o.optString("credential").takeIf { it.isNotBlank() }
        val b = PeerConnection.IceServer.builder(urls)
        if (user != null && pass != null) { b.setUsername(user); b.setPassword(pass) }
        return listOf(b.createIceServer())
    }

    /**
     * Used only when no supplied entry produced a server.
     */
    private fun defaultIce() = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
    )

    /**
     * Kept so abandonAudioFocus can release the same request that was granted.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Transient exclusive focus for voice communication; focus changes reported later are ignored
     * by the empty listener.
     */
    private fun requestAudioFocus() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener { }
            .build()
        focusRequest = req
        am.requestAudioFocus(req)
    }
    /**
     * Abandons only a request this engine made, then clears it so a second call does nothing.
     */
    private fun abandonAudioFocus(am: AudioManager) {
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        focusRequest = null
    }
}
