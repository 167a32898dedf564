// Stand-in for stream-webrtc-android's PeerConnectionFactory (test class path, ahead of the library: its native
// engine, jingle_peerconnection_so, cannot load on a JVM). It loads nothing and makes plain peer connections,
// sources and tracks that carry no media.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?) = this
        fun setAudioDeviceModule(module: AudioDeviceModule?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
