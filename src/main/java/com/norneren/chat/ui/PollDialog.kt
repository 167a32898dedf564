/*
 * Converts a poll between a plain-text message and its question and options, and provides a dialog
 * that collects them. pollContent writes the prefixed question line and one marked line per
 * option; parsePollContent reverses it, also accepting bullet and dash markers. pollPayloadJson
 * serializes the same pair as JSON. PollDialog keeps its four field values in remembered state and
 * calls onSend only when the form is valid; it never calls onDismiss itself.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norneren.chat.ui.components.FormField

import org.json.JSONArray
import org.json.JSONObject

/** Encodes a poll as a text message: "📊 Poll: <question>" plus "○ <option>" lines. */
fun pollContent(question: String, options: List<String>): String = buildString {
    append("\uD83D\uDCCA Poll: ")
    append(question.trim())
    append('\n')
    // Options are trimmed before filtering, so whitespace-only entries are dropped: [" A ", " ",
    // "B"] gives the lines for "A" and "B".
    options.map { it.trim() }.filter { it.isNotBlank() }.forEach {
        append("\u25CB ")
        append(it)
        // The newline after the last option is removed by the outer trim.
        append('\n')
    }
}.trim()

/** Parses content produced by [pollContent] back into (question, options). Null if not a poll. */
fun parsePollContent(content: String): Pair<String, List<String>>? {
    if (!content.startsWith("\uD83D\uDCCA Poll:")) return null
    val lines = content.lines()
    // lines() always returns at least one element, so first() cannot throw here.
    val question = lines.first().removePrefix("\uD83D\uDCCA Poll:").trim()
    val options = lines.drop(1)
        .map { it.trim().removePrefix("\u25CB").removePrefix("\u2022").removePrefix("- ").trim() }
        .filter { it.isNotBlank() }
    // Content with only one non-blank option returns null, which matches the two-option minimum
    // the dialog enforces.
    return if (question.isNotBlank() && options.size >= 2) question to options else null
}

/** Builds the JSON payload with the question and its options. */
fun pollPayloadJson(question: String, options: List<String>): String =
    JSONObject()
        .put("question", question)
        .put("options", JSONArray().apply { options.forEach { put(it) } })
        .toString()

/** Poll creator dialog: a question and up to three option fields; sends once at least two are filled. */
@Composable
internal fun PollDialog(
    onDismiss: () -> Unit,
    onSend: (question: String, options: List<String>) -> Unit,
) {
    var question by remember { mutableStateOf("") }
    var opt1 by remember { mutableStateOf("") }
    var opt2 by remember { mutableStateOf("") }
    var opt3 by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New poll") },
        confirmButton = {
            TextButton(onClick = {
                val opts = listOf(opt1, opt2, opt3).map { it.trim() }.filter { it.isNotBlank() }
                if (question.trim().isNotBlank() && opts.size >= 2) {
                    // Filling only options 1 and 3 sends those two. An invalid form makes Send do
                    // nothing and shows no message.
                    onSend(question.trim(), opts)
                }
            }) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = {
            Column {
                FormField(question, { question = it }, "Question")
                Spacer(Modifier.height(8.dp))
                FormField(opt1, { opt1 = it }, "Option 1")
                Spacer(Modifier.height(8.dp))
                FormField(opt2, { opt2 = it }, "Option 2")
                Spacer(Modifier.height(8.dp))
                FormField(opt3, { opt3 = it }, "Option 3 (optional)")
            }
        },
    )
}
