/*
 * Two single-line outlined text fields sharing one look. Both use an emerald border when focused,
 * the field border colour otherwise, and the field background in both states. Both append
 * fillMaxWidth after the caller's modifier. The caller owns the text: edits only reach
 * onValueChange, so what shows changes only when the caller passes the new value back.
 */
package com.norneren.chat.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.FieldBg
import com.norneren.chat.ui.theme.FieldBorder
import com.norneren.chat.ui.theme.TextMuted

/** The app's outlined text field with a floating label. */
@Composable
fun FormField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // The label sits inside the field and floats to the border as Material's outlined field does,
    // with 12 dp corners.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
        modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Emerald, unfocusedBorderColor = FieldBorder,
            focusedContainerColor = FieldBg, unfocusedContainerColor = FieldBg,
        ),
    )
}

/** Rounded search input with a leading search icon. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // This differs from FormField in three ways: it uses a placeholder, which shows only while the
    // value is empty, in muted colour instead of a label. Its search icon has a null description,
    // so accessibility services skip it. Its corners are rounder, at 24 dp.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, placeholder = { Text(placeholder, color = TextMuted) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextMuted) }, singleLine = true,
        modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Emerald, unfocusedBorderColor = FieldBorder,
            focusedContainerColor = FieldBg, unfocusedContainerColor = FieldBg,
        ),
    )
}
