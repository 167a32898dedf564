/*
 * Records a square video note with microphone audio into an MP4 in the app cache, showing a live
 * preview when a surface holder is set beforehand. A call to start discards any earlier session,
 * then configures and starts the recorder. A call to stop finishes the recording and returns the
 * file with its length in seconds, or deletes a file that is too small. A call to release throws
 * the session and its file away.
 */
package com.norneren.chat.ui

import android.content.Context
import android.media.MediaRecorder
import android.view.Surface
import android.view.SurfaceHolder

import java.io.File

class VideoNoteCapture(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    var preview: SurfaceHolder? = null

    fun start(): Boolean = runCatching {
        // Clears any unfinished session and deletes its file, so only one recorder is held at a
        // time.
        release()
        val out = File(context.cacheDir, "vnote-${System.currentTimeMillis()}.mp4")
        file = out
        MediaRecorder().also { recorder = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(480, 480)
            setVideoEncodingBitRate(1_200_000)
            setVideoFrameRate(24)
            setMaxDuration(60_000)
            setOutputFile(out.absolutePath)
            preview?.surface?.let { setPreviewDisplay(it) }
            prepare()
            start()
        }
        startedAt = System.currentTimeMillis()
        true
    }.getOrElse { release(); false }

    fun stop(): Pair<File, Int>? {
        val r = recorder
        val out = file
        // Whole seconds, but never below 1: a 400 ms clip still reports 1.
        val dur = (((System.currentTimeMillis() - startedAt) / 1000L).toInt()).coerceAtLeast(1)
        runCatching { r?.stop() }
        r?.release()
        recorder = null
        file = null
        // Files under 800 bytes count as failed and are deleted. The duration is capped at 60 to
        // match the 60 s maximum set in start.
        return if (out != null && out.exists() && out.length() >= 800L) out to dur.coerceAtMost(60) else {
            out?.delete()
            null
        }
    }

    fun release() {
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
        file = null
    }
}
