package com.norneren.chat.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norneren.chat.ui.theme.BrandGreen
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

// Cycle through clean palette colors for avatar fallback initials
private val palette = listOf(
    Color(0xFFE11D48), Color(0xFF7C3AED), Color(0xFF2563EB), Color(0xFF059669),
    Color(0xFFD97706), Color(0xFFDB2777), Color(0xFF0F766E), Color(0xFFEA580C)
)
/**
 * Clearing the sign bit keeps the index non-negative even when hashCode() is negative, including
 * Int.MIN_VALUE. String hashCode is content-based, so the same name always gets the same color.
 */
fun avatarColor(key: String): Color = palette[(key.hashCode() and Int.MAX_VALUE) % palette.size]

// Soft mint "no photo" placeholder shown while an avatar image loads or fails (any size).
private val MintPlaceholder = Color(0xFFE7F6EC)

/** Profile image if present else initials on a palette chip. [online] shows the green active dot. */
@Composable
fun UserAvatar(name: String, avatarUrl: String?, size: Dp = 48.dp, online: Boolean = false) {
    val ctx = LocalContext.current
    // Online dot grows in steps with the avatar size.
    val dot = when {
        size < 40.dp -> 11.dp
        size < 56.dp -> 14.dp
        else -> 16.dp
    }
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        // A blank URL is treated like a missing one, so initials are shown.
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(avatarUrl).crossfade(120).build(),
                contentDescription = name,
                modifier = Modifier.size(size).clip(CircleShape),
                placeholder = ColorPainter(MintPlaceholder),
                error = ColorPainter(MintPlaceholder),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(size).clip(CircleShape).background(avatarColor(name)),
                contentAlignment = Alignment.Center,
            ) {
                // Text scales with the avatar: 48dp gives about 17.8sp.
                Text(initials(name), color = Color.White, fontSize = (size.value / 2.7f).sp)
            }
        }
        if (online) {
            // Live-activity pulse: an expanding, fading glow ring behind a solid dot.
            val t = rememberInfiniteTransition(label = "online")
            val pulse by t.animateFloat(
                initialValue = 0.35f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
                label = "onlineGlow",
            )
            val grow by t.animateFloat(
                initialValue = 1f, targetValue = 1.55f,
                animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
                label = "onlineScale",
            )
            // Drawn before the solid dot so the dot covers it. It scales from 1x to 1.55x around
            // its center, with alpha between about 0.16 and 0.45.
            Box(
                Modifier
                    .size(dot)
                    .align(Alignment.BottomEnd)
                    .graphicsLayer { scaleX = grow; scaleY = grow; alpha = pulse * 0.45f }
                    .clip(CircleShape)
                    .background(BrandGreen),
            )
            Box(
                Modifier
                    .size(dot)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(BrandGreen)
                    .border(2.dp, Color.White, CircleShape),
            )
        }
    }
}

fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        // Only the first two words count, so "Ana Maria Lopez" gives "AM". A single word gives its
        // first two letters. Letters are whole characters (code points), so an emoji is not split.
        parts.size >= 2 -> (parts[0].leading(1) + parts[1].leading(1)).uppercase()
        parts.isNotEmpty() -> parts[0].leading(2).uppercase()
        else -> "?"
    }
}

private fun String.leading(n: Int) = codePoints().limit(n.toLong()).toArray().let { String(it, 0, it.size) }

/** "11:26 AM" / "Yesterday" / weekday / short date. */
fun timeAgo(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val zone = ZoneId.systemDefault()
        val t = Instant.parse(iso).atZone(zone)
        val now = ZonedDateTime.now(zone)
        // Counts calendar-day boundaries in the device zone, not 24-hour spans. 23:50 yesterday
        // seen at 00:10 today is "Yesterday". A future timestamp gives a negative count and falls
        // into the weekday branch.
        val days = ChronoUnit.DAYS.between(t.toLocalDate(), now.toLocalDate())
        when {
            days == 0L -> t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            days == 1L -> "Yesterday"
            days < 7 -> t.format(DateTimeFormatter.ofPattern("EEE", Locale.US))
            t.year == now.year -> t.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
            else -> t.format(DateTimeFormatter.ofPattern("M/d/yy", Locale.US))
        }
    } catch (e: Exception) {
        // On a parse failure, shows the first 10 characters raw, which is the date part of an ISO
        // string.
        iso.take(10)
    }
}

/** Always h:mm a, e.g. "2:35 PM" — the true send time, not a relative day. */
fun timeHm(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val t = Instant.parse(iso)
        // No Locale is passed here, so the AM/PM text follows the device default, unlike timeAgo,
        // which pins Locale.US.
        DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(t)
    } catch (e: Exception) {
        ""
    }
}

/** "expires in Nh" / "expires in Nm" / "expires soon" / "expired" for 24 hours after an ISO timestamp, or "" if unknown/blank. */
fun expiresIn(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val due = Instant.parse(iso).plus(24, ChronoUnit.HOURS)
        val now = Instant.now()
        if (due.isAfter(now)) {
            // between() truncates. 119 minutes shows "expires in 1h", and 0 or 1 minute shows
            // "expires soon".
            val mins = ChronoUnit.MINUTES.between(now, due)
            when {
                mins >= 60 -> "expires in ${mins / 60}h"
                mins > 1 -> "expires in ${mins}m"
                else -> "expires soon"
            }
        } else "expired"
    } catch (e: Exception) {
        ""
    }
}

/**
 * Minutes are never rolled into hours: 3725 gives "62:05". Zero or negative gives "".
 */
fun formatCallDuration(seconds: Int): String =
    if (seconds <= 0) "" else "%d:%02d".format(seconds / 60, seconds % 60)
