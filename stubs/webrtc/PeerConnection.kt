// Stand-in for stream-webrtc-android's peer connection and its SDP/ICE types (test class path, ahead of the
// library; no native engine on a JVM). Offers and answers name the local tracks; once both descriptions are set
// the connection hands out one host candidate and reports CONNECTED through its observer. No media flows.
package org.webrtc

class PeerConnection(private val observer: Observer) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class IceTransportsType { ALL }
    enum class IceConnectionState { CONNECTED, COMPLETED, FAILED, DISCONNECTED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceConnectionChange(state: IceConnectionState?)
    }

    class IceServer(urls: List<String>) {
        class Builder(private val urls: List<String>) {
            /**
             * This stub drops the username and password, unlike the library's builder, which
             * passes them on to the ICE server.
             */
            fun setUsername(username: String) = this
            fun setPassword(password: String) = this
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics? = null
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy? = null
        @JvmField var iceTransportsType: IceTransportsType? = null
    }

    private val added = mutableListOf<RtpSender>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var connected = false

    init { last = this }

    val senders: List<RtpSender> get() = added.toList()

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpSender(track, streamIds).also { added += it }

    /**
     * This stub calls onCreateSuccess at once on the caller's thread, where the library answers
     * asynchronously.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.OFFER))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) { local = sdp; observer.onSetSuccess(); connectWhenBothSet() }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) { remote = sdp; observer.onSetSuccess(); connectWhenBothSet() }

    fun addIceCandidate(candidate: IceCandidate) = remote != null

    fun close() {}
    fun dispose() {}

    private fun describe(type: SessionDescription.Type) = SessionDescription(type, buildString {
        append("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (s in added) {
            val track = s.track() ?: continue
            append("m=${track.kind()} 9 UDP/TLS/RTP/SAVPF 0\r\na=msid:${s.streamIds.joinToString(" ")} ${track.id()}\r\n")
        }
    })

    /**
     * This stub reports one fixed loopback candidate and CONNECTED once both descriptions are set,
     * with no ICE checks, unlike the library, which gathers and checks candidates asynchronously.
     */
    private fun connectWhenBothSet() {
        if (connected || local == null || remote == null) return
        connected = true
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    companion object {
        /** The connection made last, for tests to look at its tracks. */
        @JvmStatic var last: PeerConnection? = null
    }
}

class RtpSender(private var track: MediaStreamTrack?, val streamIds: List<String>) {
    fun track() = track
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { this.track = track; return true }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm() = name.lowercase()
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(key: String, value: String)

    @JvmField val mandatory = mutableListOf<KeyValuePair>()
}
