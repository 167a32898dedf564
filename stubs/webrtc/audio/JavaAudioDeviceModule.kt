// Stand-in for stream-webrtc-android's audio device module (test class path, ahead of the library; no native
// engine on a JVM): it opens no microphone or speaker.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule : AudioDeviceModule {
    class Builder {
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
