package com.norneren.chat.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The update dialog's button contents.

/** Content of the "Later" button. */
@Composable
internal fun RowScope.UpdateLaterLabel() {
    Text(
        "Later",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Content of the "Update Now" button. */
@Composable
internal fun RowScope.UpdateNowLabel() {
    Text(
        text = "⬇️ Update Now",
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
