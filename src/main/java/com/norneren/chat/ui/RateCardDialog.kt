/*
 * Shows the official rate card as a dialog that loads game rates once and then displays them, and
 * lets the user copy the rate text or close it. RateCardDialog holds the loading flag and fetched
 * data as Compose state, picks light or dark colours, and hands everything to RateCardContent.
 * RateCardContent chooses between a spinner, an error line and one RateRowItem per bet type, based
 * on that state. The host controls closing through onDismiss, which both the outside-tap request
 * and the Close button call.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.GameRatesData
import com.norneren.chat.ui.theme.BrandGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RateCardDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // Both values are remembered across recompositions and start as null and true, so the first
    // frame shows the spinner rather than the error text.
    var ratesData by remember { mutableStateOf<GameRatesData?>(null) }
    var loading by remember { mutableStateOf(true) }

    // The palette is recomputed from the system dark-theme flag on each recomposition and passed
    // down as plain colours, so RateCardContent reads no theme itself.
    val resolvedBg = if (isDark) Color(0xFF1F2C34) else Color.White
    val resolvedTextPrimary = if (isDark) Color(0xFFE9EDEF) else Color(0xFF0F172A)
    val resolvedTextMuted = if (isDark) Color(0xFF8696A0) else Color(0xFF64748B)
    val resolvedBrandGreen = BrandGreen
    val cardBg = if (isDark) Color(0xFF111B21) else Color(0xFFF8FAFC)

    // The Unit key runs the fetch once while the dialog stays in composition. If the dialog leaves
    // composition and is shown again, it fetches again.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            ratesData = ChatSyncBridge.getGameRates()
            // Loading is cleared whether or not data came back, so a null result falls through to
            // the "could not be loaded" branch.
            loading = false
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Platform default width is turned off above, so this 0.92 fraction sizes the dialog
        // against the screen width rather than the default dialog width.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(20.dp),
            color = resolvedBg,
            tonalElevation = 8.dp
        ) {
            RateCardContent(cardBg = cardBg, isDark = isDark, resolvedBrandGreen = resolvedBrandGreen, context = context, onDismiss = onDismiss, resolvedTextPrimary = resolvedTextPrimary, resolvedTextMuted = resolvedTextMuted, loading = loading, ratesData = ratesData)
        }
    }
}

/**
 * The name sits at the left and the rate and note at the right, with SpaceBetween pushing the two
 * groups apart. The note is wrapped in parentheses and always drawn gray, whatever the theme.
 */
@Composable
private fun RateRowItem(name: String, rate: String, note: String, nameColor: Color, rateColor: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = name,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            color = nameColor
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = rate,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = rateColor
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "($note)",
                fontSize = 11.sp,
                color = Color.Gray
            )
        }
    }
}

/** Body of the rate card: one row a bet type (rate and the payout for a stake of 10), copy and close. */
@Composable
internal fun RateCardContent(
    cardBg: Color, isDark: Boolean, resolvedBrandGreen: Color, context: Context, onDismiss: () -> Unit,
    resolvedTextPrimary: Color, resolvedTextMuted: Color, loading: Boolean, ratesData: GameRatesData?
) {
    Column(Modifier.padding(20.dp)) {
        Text("🍁 Official Rate Card", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = resolvedTextPrimary)
        Text("Payout for a stake of ₹10", fontSize = 12.sp, color = resolvedTextMuted)
        Spacer(Modifier.height(12.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Loading is tested before null because ratesData is still null during the fetch. The
            // final branch builds five rows in a fixed order. Each rate is shown as "1:" plus
            // rate.toInt(), and each payout as the note "10 = ₹" plus the payout. For example, a
            // payout of 95 appears as "(10 = ₹95)".
            when {
                loading -> CircularProgressIndicator(color = resolvedBrandGreen, modifier = Modifier.align(Alignment.CenterHorizontally))
                ratesData == null -> Text("Rates could not be loaded.", color = resolvedTextMuted)
                else -> listOf(
                    Triple("Single Ank", ratesData.ank, ratesData.ankPayout),
                    Triple("Jodi", ratesData.jodi, ratesData.jodiPayout),
                    Triple("Single Pana (SP)", ratesData.sp, ratesData.spPayout),
                    Triple("Double Pana (DP)", ratesData.dp, ratesData.dpPayout),
                    Triple("Triple Pana (TP)", ratesData.tp, ratesData.tpPayout)
                ).forEach { (name, rate, payout) ->
                    RateRowItem(name, "1:${rate.toInt()}", "10 = ₹$payout", resolvedTextPrimary, if (isDark) Color(0xFF93C5FD) else Color(0xFF1D4ED8))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // A missing ratesData or a null rateCardText both become an empty string here.
            val text = ratesData?.rateCardText.orEmpty()
            // The Copy button appears only when the text has non-whitespace content. Otherwise
            // only Close shows, still at the right. Copying puts the text on the clipboard under
            // the label "Rate card" and confirms with a short toast.
            if (text.isNotBlank()) TextButton(onClick = {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Rate card", text))
                Toast.makeText(context, "Rate card copied", Toast.LENGTH_SHORT).show()
            }) { Text("Copy", color = resolvedBrandGreen) }
            // Close calls the same onDismiss as a tap outside the dialog, so the caller decides
            // when the dialog goes away.
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = resolvedBrandGreen)) { Text("Close") }
        }
    }
}
