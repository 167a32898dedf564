/*
 * Renders the sign-in label inside a row. It shows a small white progress spinner while
 * loginLoading(loading) holds, and the sign-in text otherwise.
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
internal fun RowScope.LoginButtonLabel(loading: MutableState<Boolean>) {
    if (loginLoading(loading)) {
        // The 18 dp size and 2 dp stroke keep the spinner about text height.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The leading spaces are part of the string and pad the text.
        Text("  Sign in")
    }
}
