// Stand-in for stream-webrtc-android's tracks and sources (test class path, ahead of the library; no native
// engine on a JVM): a track has its id and kind and is enabled or disabled; sources and sinks carry no frames.
package org.webrtc

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true

    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    fun addSink(sink: VideoSink) {}
}

class AudioSource {
    fun dispose() {}
}

class VideoSource {
    val capturerObserver = object : CapturerObserver {}

    fun dispose() {}
}

interface CapturerObserver

interface VideoSink
