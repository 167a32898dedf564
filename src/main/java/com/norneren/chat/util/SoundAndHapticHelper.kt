package com.norneren.chat.util

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Small helper to play a notification tone and vibrate the phone.
 */
object SoundAndHapticHelper {
    /**
     * Volatile so a call on any thread sees the latest play time.
     */
    @Volatile private var lastPlayTime: Long = 0L

    fun playChimeAndVibrate(ctx: Context, vibrateMs: Long = 100L, pattern: LongArray? = null) {
        // Debounce: only play once per 500ms to avoid layered tones from multiple events
        val now = System.currentTimeMillis()
        // Calls within 500 ms skip both sound and vibration. For example, after playing at t=1000,
        // a call at 1400 is ignored and one at 1500 plays.
        if (now - lastPlayTime < 500L) return
        lastPlayTime = now

        // Play notification sound using the device default notification tone
        runCatching {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val rt = RingtoneManager.getRingtone(ctx.applicationContext, uri)
                rt?.play()
            }
            .onFailure {
                // ignore failures for unsupported devices
            }

        // Vibrate
        runCatching {
                val vibrator: Vibrator? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm =
                            ctx.applicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                                as? VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        ctx.applicationContext.getSystemService(Context.VIBRATOR_SERVICE)
                            as? Vibrator
                    }

                if (vibrator != null && vibrator.hasVibrator()) {
                    if (pattern != null) {
                        // A repeat index of -1 plays the pattern once.
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
                    } else {
                        // -1 is the default amplitude.
                        vibrator.vibrate(VibrationEffect.createOneShot(vibrateMs, -1))
                    }
                }
            }
            .onFailure {
                // ignore
            }
    }
}
