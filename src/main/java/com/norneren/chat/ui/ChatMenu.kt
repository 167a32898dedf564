/*
 * Wraps the Material 3 dropdown menu and its rows in the chat styling: a shared 12dp rounded
 * shape, the palette's surface colour from LocalNorneRenColors, no tonal elevation and a 10dp
 * shadow. Each row picks one tone: red when destructive, otherwise onSurface. The label always
 * uses that tone; the icon uses it only for destructive rows and textMuted otherwise. The Tring
 * functions pass every argument unchanged to the Chat versions, so both names render the same.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.LocalNorneRenColors
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

/** Rounded shape shared by the chat menus. */
private val MenuShape = RoundedCornerShape(12.dp)

/** Themed [DropdownMenu] — palette surface colour and the same elevation for all chat menus. */
@Composable
fun ChatDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable ColumnScope.() -> Unit,
) = DropdownMenu(
    expanded = expanded,
    onDismissRequest = onDismiss,
    offset = offset,
    shape = MenuShape,
    containerColor = LocalNorneRenColors.current.surface,
    tonalElevation = 0.dp,
    shadowElevation = 10.dp,
    content = content,
)

/** A menu row with consistent icon tint + label colour. */
@Composable
fun ChatDropdownItem(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    destructive: Boolean = false,
) {
    // Destructive rows use a red tone for label and icon.
    val tone = if (destructive) Color(0xFFDC2626) else onSurface
    // The label and icon colours are set both directly on Text and Icon and through itemColors,
    // with matching values, so the row looks the same whichever setting applies.
    DropdownMenuItem(
        text = { Text(text, color = tone, fontSize = 16.sp) },
        onClick = onClick,
        leadingIcon = if (icon != null) {
            {
                // A null contentDescription leaves the label as the only text read by
                // accessibility services; when icon is null, leadingIcon is null and the row has
                // no icon slot.
                Icon(icon, null, Modifier.size(20.dp), tint = if (destructive) tone else textMuted)
            }
        } else null,
        colors = MenuDefaults.itemColors(
            textColor = tone,
            leadingIconColor = if (destructive) tone else textMuted,
        ),
    )
}

// ── Aliases of the chat menu composables ──
@Composable
fun TringDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable ColumnScope.() -> Unit,
) = ChatDropdown(expanded, onDismiss, offset, content)

/**
 * Arguments are passed by position and the defaults are copied from ChatDropdownItem, so any
 * change to its parameter order or defaults must be repeated here.
 */
@Composable
fun TringDropdownItem(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    destructive: Boolean = false,
) = ChatDropdownItem(text, onClick, icon, destructive)
