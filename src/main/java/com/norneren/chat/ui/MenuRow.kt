/*
 * Reusable Compose pieces for menu-style lists: a thin full-width divider and a clickable row with
 * a leading icon, a title, an optional subtitle and a trailing arrow. Two private extensions write
 * new values into Compose state holders.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.FriendRow
import com.norneren.chat.ui.components.quietClick
import com.norneren.chat.ui.theme.divider
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

@Composable
fun BoxDivider() {
    // A Spacer has no content, so the background over its 1.dp height is the whole visible line.
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(divider)
    )
}

@Composable
fun MenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit = {},
) {
    // Putting the click modifier before padding makes the padded area clickable too, and the 48.dp
    // minimum keeps a one-line row tall enough to tap.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .quietClick(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description marks the icon as decorative, so accessibility services read only
        // the text.
        Icon(icon, null, Modifier.size(22.dp), tint = emerald)
        // Weight 1f gives the text column all leftover width, which pushes the arrow to the
        // trailing edge.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(title, fontSize = 16.sp, color = onSurface)
            if (subtitle != null) Text(subtitle, fontSize = 13.sp, color = textMuted)
        }
        // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFD1D5DB))
    }
}

/**
 * Being infix, it is called as `state setCallsIndex 2`.
 */
private infix fun MutableIntState.setCallsIndex(i: Int) {
    intValue = i
}

/**
 * The parameter is non-null, so this can only set a row, never clear it.
 */
private fun MutableState<FriendRow?>.setFriendRow(row: FriendRow) {
    value = row
}
