package com.norneren.chat.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

/**
 * Zero-argument callback that forwards its captured states, context and launcher to
 * toggleVoiceRecording, so each call sees the states' current values.
 */
class RecordButtonAction(
    private val recording: MutableState<Boolean>,
    private val context: Context,
    private val voiceCapture: MutableState<VoiceCapture?>,
    private val voiceUri: MutableState<Uri?>,
    private val tab: MutableState<Int>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val recSeconds: MutableIntState
) : Function0<Any?> {
    /**
     * Returns whatever toggleVoiceRecording returns.
     */
    override fun invoke(): Any? {
        return toggleVoiceRecording(recording, context, voiceCapture, voiceUri, tab, launcher, recSeconds)
    }
}

/**
 * The composer's record button: stops a running recording (its file becomes the voice status on
 * the Voice tab), else asks for the microphone or starts a new recording.
 */
internal fun toggleVoiceRecording(
    recording: MutableState<Boolean>, context: Context, voiceCapture: MutableState<VoiceCapture?>, voiceUri: MutableState<Uri?>,
    tab: MutableState<Int>, micPerm: ManagedActivityResultLauncher<String, Boolean>, recSeconds: MutableIntState,
) {
    if (recording.value) {
        val cap = voiceCapture.value
        // A null result counts as too short; the capture is always released and cleared.
        val result = cap?.stop(true)
        cap?.release()
        voiceCapture.value = null
        recording.value = false
        if (result != null) {
            voiceUri.value = FileProvider.getUriForFile(context, "com.norneren.chat.files", result.file)
            tab.value = 2
        } else Toast.makeText(context, "Recording too short", Toast.LENGTH_SHORT).show()
    } else {
        // Without RECORD_AUDIO the permission is requested and this tap ends there.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPerm.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val cap = VoiceCapture(context)
        if (cap.start()) {
            voiceCapture.value = cap
            recording.value = true
            recSeconds.intValue = 0
            voiceUri.value = null
        } else Toast.makeText(context, "Could not start recording", Toast.LENGTH_SHORT).show()
    }
}
