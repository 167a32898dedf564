/*
 * Inner content of the referral submit button's row: a small white spinner while loading is true,
 * otherwise the label text.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ReferralButtonContent(loading: MutableState<Boolean>) {
    // Reading loading.value here makes this content recompose whenever the state flips.
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Verify & Continue  →")
    }
}
