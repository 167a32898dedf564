/*
 * Thin entry point that hands onSelect straight to GifPickerPanel.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.Composable

@Composable
fun GifPicker(onSelect: (url: String, title: String) -> Unit) {
    GifPickerPanel(onSelect)
}
