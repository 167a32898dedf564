/*
 * Draws the inside of the log-out-others button. While the value read through devicesBusy equals
 * "all", it shows a small emerald spinner; otherwise it shows a logout icon, a gap and a label
 * with the number of other sessions.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.emerald

@Composable
fun RowScope.LogoutOthersButtonContent(others: Int, busy: MutableState<String?>) {
    // Only the exact string "all" shows the spinner, and null or any other value shows the normal
    // label.
    if (devicesBusy(busy) == "all") {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = emerald,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // others is printed as given, so 0 gives "(0)".
        Text("Log out all other sessions ($others)", fontSize = 14.sp)
    }
}
