/*
 * Binds one chip's text so clicking it passes that text to onChipClick.
 */
package com.norneren.chat.ui

/** Maps to: onClick = { onChipClick(chip) }. */
internal class QuickReplyChipAction(
    private val onChipClick: (String) -> Unit,
    private val chip: String
) : () -> Unit {
    override fun invoke() {
        onChipClick(chip)
    }
}
