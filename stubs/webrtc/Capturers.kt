// Stand-in for stream-webrtc-android's capturers (test class path, ahead of the library; no native engine on a
// JVM): the device has a front and a back camera, a camera capturer switches between them, the screen capturer
// starts and stops. Nothing is captured.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun switchCamera(handler: CameraSwitchHandler?)
}

class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("front", "back")

    fun isFrontFacing(name: String) = name == "front"
    fun createCapturer(name: String, handler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = Camera2Capturer(name, deviceNames)
}

class Camera2Capturer(name: String, private val deviceNames: Array<String>) : CameraVideoCapturer {
    var cameraName = name
        private set

    init { last = this }

    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) {}
    override fun stopCapture() {}
    override fun dispose() {}
    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        cameraName = deviceNames[(deviceNames.indexOf(cameraName) + 1) % deviceNames.size]
    }

    companion object {
        /** The camera capturer made last, for tests to see which camera it has. */
        @JvmStatic var last: Camera2Capturer? = null
    }
}

class ScreenCapturerAndroid(permissionData: Intent, callback: MediaProjection.Callback) : VideoCapturer {
    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) {}
    override fun stopCapture() {}
    override fun dispose() {}
}

class SurfaceTextureHelper {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}
