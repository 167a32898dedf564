// Stand-in for stream-webrtc-android's EGL, codec factories and renderer (test class path, ahead of the library;
// EglBase needs a device's EGL and the codecs its native engine): a renderer is a plain SurfaceView that draws
// nothing.
package org.webrtc

import android.view.SurfaceView

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FILL }
    interface RendererEvents
}

class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setScalingType(type: RendererCommon.ScalingType) {}
    fun release() {}
}
