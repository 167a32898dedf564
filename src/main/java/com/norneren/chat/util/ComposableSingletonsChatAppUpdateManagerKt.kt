package com.norneren.chat.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Both button contents are single shared lambda instances, so every use passes the same object
 * rather than allocating a new lambda.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsChatAppUpdateManagerKt {
    // Content of the "Later" button.
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            "Later",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Content of the "Update Now" button.
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "⬇️ Update Now",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
