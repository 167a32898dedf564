/*
 * Holds a finished voice recording, its whole-second duration and its JSON waveform levels.
 */
package com.norneren.chat.ui

import java.io.File

data class VoiceResult(val file: File, val durationSec: Int, val waveformJson: String)
