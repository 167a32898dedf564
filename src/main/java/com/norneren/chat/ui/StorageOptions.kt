/*
 * Shows a list of storage options where tapping one stores it in the matching state and
 * preference, then closes the picker by clearing ask. The key decides which of the five states and
 * preference names is written.
 */
package com.norneren.chat.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norneren.chat.ui.theme.onSurface
import kotlin.Pair

@Composable
fun StorageOptions(
    options: List<String>, key: String, prefs: SharedPreferences,
    quality: MutableState<String>, photos: MutableState<String>, audio: MutableState<String>,
    video: MutableState<String>, docs: MutableState<String>, ask: MutableState<Pair<String, List<String>>?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        options.forEach { o ->
            Text(o, color = onSurface, fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Each key maps to one state and one preference name; for example, key "audio"
                    // with a tapped option sets audio and dl_audio. An unmatched key writes
                    // nothing but still closes the picker.
                    when (key) {
                        "quality" -> { quality.value = o; prefs.edit().putString("upload_quality", o).apply() }
                        "photos" -> { photos.value = o; prefs.edit().putString("dl_photos", o).apply() }
                        "audio" -> { audio.value = o; prefs.edit().putString("dl_audio", o).apply() }
                        "video" -> { video.value = o; prefs.edit().putString("dl_video", o).apply() }
                        "docs" -> { docs.value = o; prefs.edit().putString("dl_docs", o).apply() }
                    }
                    // Runs on every tap, so the picker driven by ask is dismissed after any
                    // choice.
                    ask.value = null
                }.padding(vertical = 10.dp))
        }
    }
}
