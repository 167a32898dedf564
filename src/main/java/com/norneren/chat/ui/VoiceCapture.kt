/*
 * Records microphone audio into an AAC M4A file in the cache. While recording, it samples loudness
 * on the main thread every 80 ms into a rolling window of at most 48 levels between 0 and 1. A
 * call to stop turns that window into a JSON waveform and returns it in a VoiceResult. It deletes
 * the file instead when the recording is cancelled or too short.
 */
package com.norneren.chat.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import java.io.File

import org.json.JSONArray

class VoiceCapture(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val samples = ArrayList<Float>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself until its callbacks are removed or the recorder becomes null.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val r = recorder ?: return
            // A failed amplitude read counts as silence. For example, 9000 becomes 0.5, and
            // anything from 18000 up becomes 1.
            val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
            // Normalize the raw amplitude into a 0..1 level
            samples.add(minOf(1f, amp / 18000f))
            // Drops the oldest level so the window keeps only the latest 48.
            if (samples.size > 48) samples.removeAt(0)
            handler.postDelayed(this, 80)
        }
    }

    fun start(): Boolean = runCatching {
        release()
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        file = out
        samples.clear()
        MediaRecorder().also { recorder = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000)
            setAudioSamplingRate(44_100)
            setOutputFile(out.absolutePath)
            prepare()
            start()
        }
        startedAt = System.currentTimeMillis()
        handler.post(ticker)
        true
    }.getOrElse { release(); false }

    fun pollLevel(): Float = samples.lastOrNull() ?: 0f

    /**
     * Externally supplied levels go into the same window, clamped to 0..1 and trimmed to 48.
     */
    fun addSample(level: Float) {
        samples.add(level.coerceIn(0f, 1f))
        if (samples.size > 48) samples.removeAt(0)
    }

    fun stop(send: Boolean): VoiceResult? {
        // Stops polling before the recorder is released.
        handler.removeCallbacks(ticker)
        val r = recorder
        val out = file
        // Truncated whole seconds, so a 900 ms recording gives 0 and is discarded below.
        val dur = (((System.currentTimeMillis() - startedAt) / 1000L).toInt())
        runCatching { r?.stop() }
        r?.release()
        recorder = null
        file = null
        if (!send || out == null || !out.exists() || out.length() < 200L || dur < 1) {
            out?.delete()
            return null
        }
        val wave = JSONArray().apply {
            // With no samples, a flat 28-point waveform at 0.35 is used.
            val src = if (samples.isEmpty()) List(28) { 0.35f } else samples.toList()
            src.forEach { put(it.toDouble()) }
        }.toString()
        return VoiceResult(out, dur, wave)
    }

    fun release() {
        handler.removeCallbacks(ticker)
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
        file = null
    }
}
