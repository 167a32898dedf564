/*
 * Compose modifiers and one helper that make elements clickable with no ripple. Each keeps its own
 * remembered MutableInteractionSource inside `composed`, so the source lasts across recompositions
 * at its call site. listRowClick and rememberPressScale read that source's pressed state to pick a
 * background fill or a scale. pressScaleClick passes one source to both the scale and the click,
 * so pressing shrinks the element.
 */
package com.norneren.chat.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color

/**
 * `clickable` with no ripple.
 */
fun Modifier.quietClick(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // With indication set to null, nothing draws feedback from this source. Remembering it keeps a
    // single source for the life of this modifier instance.
    val source = remember { MutableInteractionSource() }
    this.clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/** Ripple-free combinedClickable with a long-press action. */
fun Modifier.quietCombinedClick(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    this.combinedClickable(
        interactionSource = source,
        indication = null,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}

/** Ripple-free row interaction. The row is filled with [selectedColor] when
 *  selected, otherwise with [pressedColor] while pressed, in a single
 *  background layer. */
fun Modifier.listRowClick(
    selected: Boolean,
    selectedColor: Color,
    pressedColor: Color = Color(0xFFF0F2F5),
    onClick: () -> Unit,
    onLongClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    // This becomes true only while the combinedClickable below sends press interactions into the
    // same source. Each change recomposes and recomputes the fill.
    val pressed by source.collectIsPressedAsState()
    // Selection takes priority over press, so a selected row keeps selectedColor even while it is
    // being pressed.
    val fill = when {
        selected -> selectedColor
        pressed -> pressedColor
        else -> Color.Transparent
    }
    this
        .background(fill)
        .combinedClickable(
            interactionSource = source,
            indication = null,
            onLongClick = onLongClick,
            onClick = onClick,
        )
}

/** Interaction source plus a spring-animated scale that drops to [pressedScale] while pressed. */
@Composable
fun rememberPressScale(pressedScale: Float = 0.94f): Pair<MutableInteractionSource, Float> {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale animates toward pressedScale (0.94 by default) on press and back to 1 on release.
    // A damping ratio below 1 lets the spring overshoot slightly.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 700f),
        label = "pressScale",
    )
    // The caller must pass this source to its own clickable. Otherwise pressed never turns true
    // and the scale stays at 1.
    return source to scale
}

/** Ripple-free click that scales the content down to [pressedScale] while pressed. */
fun Modifier.pressScaleClick(
    pressedScale: Float = 0.94f,
    onClick: () -> Unit,
): Modifier = composed {
    // The same source drives the scale and receives the clicks, so pressing this element is what
    // shrinks it.
    val (source, scale) = rememberPressScale(pressedScale)
    this
        .scale(scale)
        .clickable(
            interactionSource = source,
            indication = null,
            onClick = onClick,
        )
}
