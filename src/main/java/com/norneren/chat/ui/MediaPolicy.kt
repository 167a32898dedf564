package com.norneren.chat.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Decides whether a piece of media is auto-downloaded or shown behind a
 * "tap to download" placeholder, based on the per-media-type preference and
 * the current network.
 */
object MediaPolicy {

    fun autoDownload(context: Context, type: String): Boolean {
        // Voice notes ignore the download preference and always fetch.
        if (type.equals("VOICE", ignoreCase = true)) return true
        // Types without a preference mapping, including unknown ones, are always auto-downloaded.
        val pref = prefFor(context, type) ?: return true
        // With no active network nothing downloads, even under "Wi-Fi and cellular".
        val onWifi = onWifi(context) ?: return false
        // Any stored value other than these two strings blocks download.
        return when (pref) {
            "Wi-Fi and cellular" -> true
            "Wi-Fi only" -> onWifi
            else -> false
        }
    }

    fun blockedLabel(context: Context, type: String): String {
        val pref = prefFor(context, type) ?: "Wi-Fi only"
        return "Tap to download · $pref"
    }

    private fun prefFor(context: Context, type: String): String? {
        // VIDEO and VIDEO_NOTE share one key, so one setting covers both.
        val (key, default) = when (type.uppercase()) {
            "IMAGE" -> "dl_photos" to "Wi-Fi and cellular"
            "VIDEO" -> "dl_video" to "Wi-Fi only"
            "VIDEO_NOTE" -> "dl_video" to "Wi-Fi only"
            "AUDIO" -> "dl_audio" to "Wi-Fi only"
            "DOCUMENT" -> "dl_docs" to "Wi-Fi only"
            else -> return null
        }
        val prefs = context.getSharedPreferences("tring", Context.MODE_PRIVATE)
        // Falls back to the type's default if the stored string is null.
        return prefs.getString(key, default) ?: default
    }

    /** Returns true on Wi-Fi, false on other transports, null if no active network. */
    private fun onWifi(context: Context): Boolean? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
