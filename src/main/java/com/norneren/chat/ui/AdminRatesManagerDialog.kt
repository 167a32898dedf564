/*
 * Builds an admin dialog for editing five rate multipliers, four withdrawal times, a minimum
 * withdrawal, a Sunday-off switch and a notice. AdminRatesManagerDialog creates every field state
 * and fills it once through loadRates on the IO dispatcher. It then hands the same MutableState
 * objects to AdminRatesCardContent, which renders and edits them. Saving checks the fields, writes
 * the rates, then writes the withdrawal config, and passes the outcome text to InfoToast. The save
 * button stays disabled while loading or saving. An optional button formats the current fields
 * with rateCardChatText and gives the text to the caller.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norneren.chat.BuildConfig
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.ui.theme.BrandGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns every field state and the coroutine scope, so edits survive recomposition while the dialog
 * stays composed. Dismissal is left to the caller through onDismiss. adminToken defaults to a
 * build config field and is passed to the config read and to both writes.
 */
@Composable
fun AdminRatesManagerDialog(
    adminToken: String = BuildConfig.BOOKIE_ADMIN_TOKEN,
    onDismiss: () -> Unit,
    onSendRateCardToChat: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // Tied to this composition, so a save launched from the card is cancelled if the dialog leaves
    // the composition before the save finishes.
    val scope = rememberCoroutineScope()
    
    // 1. Rate Multiplier States
    val isRatesLoading = remember { mutableStateOf(true) }
    // Starts false. The save button sets it true and it goes back to false once both writes
    // return. While it is true, the save button is disabled and shows a different label.
    val isRatesSaving = remember { mutableStateOf(false) }
    
    // Multipliers are kept as text so they bind directly to RateInputBox. These values show until
    // a load replaces them. The states themselves are handed on, so loadRates and the card write them.
    val ankMultiplier = remember { mutableStateOf("10") }
    val jodiMultiplier = remember { mutableStateOf("100") }
    val spMultiplier = remember { mutableStateOf("140") }
    val dpMultiplier = remember { mutableStateOf("240") }
    // When saved, each string is parsed as a Double, so "140" is sent as 140.0.
    val tpMultiplier = remember { mutableStateOf("600") }

    // 2. Matka Timings States
    val timingMorningOpen = remember { mutableStateOf("10:00 AM") }
    val timingMorningClose = remember { mutableStateOf("12:00 PM") }
    val timingEveningOpen = remember { mutableStateOf("07:00 PM") }
    // Free text with no format check; whatever is typed here is saved exactly as entered.
    val timingEveningClose = remember { mutableStateOf("08:00 PM") }

    // 3. Withdrawal & Special Notice States
    val minWithdrawalAmount = remember { mutableStateOf("1000") }
    val sundayHolidayActive = remember { mutableStateOf(true) }
    // Kept when the saved notice is blank, and appended by rateCardChatText under the rate lines.
    val specialNoticeText = remember { mutableStateOf("दिन में 2 बार होगा 🙏🏻 | मिनिमम withdrawal 1000/- | ⭕SUNDAY OFF⭕") }

    // Colours are picked once per composition from the system dark setting and passed down as
    // plain parameters rather than read from a theme.
    val bgColor = if (isDark) Color(0xFF1F2C34) else Color.White
    val textPrimary = if (isDark) Color(0xFFE9EDEF) else Color(0xFF0F172A)
    val textSecondary = if (isDark) Color(0xFF8696A0) else Color(0xFF64748B)
    val accentGreen = BrandGreen
    val cardBg = if (isDark) Color(0xFF111B21) else Color(0xFFF8FAFC)

    // Fetch rates on dialog mount
    LaunchedEffect(Unit) {
        // A LaunchedEffect keyed on Unit runs once when the dialog enters composition. The
        // blocking reads run on the IO dispatcher, so the main thread does not wait for them.
        withContext(Dispatchers.IO) {
            loadRates(
                adminToken, ankMultiplier, jodiMultiplier, spMultiplier, 
                dpMultiplier, tpMultiplier, timingMorningOpen, timingMorningClose, 
                timingEveningOpen, timingEveningClose, minWithdrawalAmount, 
                sundayHolidayActive, specialNoticeText, isRatesLoading
            )
        }
    }

    // usePlatformDefaultWidth is off so the Surface's 94 percent width applies instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(20.dp),
            color = bgColor,
            tonalElevation = 8.dp
        ) {
            // Receives the very state objects created above, so the loader, the inputs and the
            // save handler all read and write the same values.
            AdminRatesCardContent(
                accentGreen, textPrimary, isDark, cardBg, textSecondary, onDismiss,
                isRatesLoading, ankMultiplier, jodiMultiplier, spMultiplier, dpMultiplier, tpMultiplier,
                timingMorningOpen, timingMorningClose, timingEveningOpen, timingEveningClose,
                minWithdrawalAmount, sundayHolidayActive, specialNoticeText,
                scope, adminToken, context, onSendRateCardToChat, isRatesSaving
            )
        }
    }
}

/**
 * Input is filtered to digits and dots, so typing "1a2.5" stores "12.5". More than one dot passes
 * the filter, but "1.2.3" then fails to parse and is rejected at save.
 */
@Composable
private fun RateInputBox(
    label: String, value: String, onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier, textPrimary: Color, accentGreen: Color,
    cardBg: Color, isDark: Boolean
) {
    OutlinedTextField(
        value = value, onValueChange = { newVal -> onValueChange(newVal.filter { c -> c.isDigit() || c == '.' }) },
        label = { Text(label, fontSize = 11.sp) },
        modifier = modifier,
        textStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, color = textPrimary),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
            focusedContainerColor = cardBg, unfocusedContainerColor = cardBg,
            cursorColor = accentGreen, focusedBorderColor = accentGreen,
            unfocusedBorderColor = if (isDark) Color(0xFF2A3942) else Color(0xFFCBD5E1),
            focusedLabelColor = accentGreen,
            unfocusedLabelColor = if (isDark) Color(0xFF8696A0) else Color(0xFF6B7280)
        )
    )
}

/**
 * Applies no filtering of its own. A caller that needs digits only, such as the minimum
 * withdrawal, filters in its own onValueChange and passes KeyboardType.Number.
 */
@Composable
private fun TimingInputBox(
    label: String, value: String, onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier, textPrimary: Color, isDark: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label, fontSize = 11.sp) },
        modifier = modifier,
        textStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
            focusedContainerColor = if (isDark) Color(0xFF1F2C34) else Color.White,
            unfocusedContainerColor = if (isDark) Color(0xFF1F2C34) else Color.White,
            cursorColor = Color(0xFF2563EB), focusedBorderColor = Color(0xFF2563EB),
            unfocusedBorderColor = if (isDark) Color(0xFF2A3942) else Color(0xFFCBD5E1),
            focusedLabelColor = Color(0xFF2563EB),
            unfocusedLabelColor = if (isDark) Color(0xFF8696A0) else Color(0xFF6B7280)
        )
    )
}

/**
 * Drops a zero fraction so whole rates print without ".0". For example, 140.0 gives "140" and 9.5
 * gives "9.5". The check uses the remainder by 1.0, and whole values are printed through toLong.
 */
private fun Double.plain(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

/** Fills the manager's fields from the saved rates and withdrawal config, then ends loading. */
internal fun loadRates(
    adminToken: String, ank: MutableState<String>, jodi: MutableState<String>, sp: MutableState<String>,
    dp: MutableState<String>, tp: MutableState<String>, morningOpen: MutableState<String>, morningClose: MutableState<String>,
    eveningOpen: MutableState<String>, eveningClose: MutableState<String>, minWithdrawal: MutableState<String>,
    sundayOff: MutableState<Boolean>, notice: MutableState<String>, loading: MutableState<Boolean>
) {
    // A null result leaves the default multipliers in place; otherwise all five are replaced
    // together.
    ChatSyncBridge.getGameRates()?.let {
        ank.value = it.ank.plain(); jodi.value = it.jodi.plain(); sp.value = it.sp.plain(); dp.value = it.dp.plain(); tp.value = it.tp.plain()
    }
    // Unlike the rates read, this read takes the admin token. A null result keeps every timing,
    // the amount, the switch and the notice at their defaults.
    ChatSyncBridge.getWithdrawalConfig(adminToken)?.let {
        morningOpen.value = it.morningOpen; morningClose.value = it.morningClose
        eveningOpen.value = it.eveningOpen; eveningClose.value = it.eveningClose
        // The minimum withdrawal comes back as a number and is turned into text for its field.
        minWithdrawal.value = it.minWithdrawal.toString(); sundayOff.value = it.sundayOff
        // A blank saved notice does not clear the field, so the default notice stays.
        if (it.notice.isNotBlank()) notice.value = it.notice
    }
    // Set after both reads, whether or not either one returned data. This removes the spinner and
    // lets the save button be enabled.
    loading.value = false
}

/** The chat text of the rate card: each rate as the payout for a stake of 10, then the notice. */
internal fun rateCardChatText(ank: String, jodi: String, sp: String, dp: String, tp: String, notice: String): String {
    // Each line multiplies the field by 10, and text that does not parse counts as 0.0. For
    // example, "9.5" gives "95", "10" gives "100" and "abc" gives "0".
    fun line(name: String, rate: String) = "*\uD83C\uDF41$name 10= ${((rate.toDoubleOrNull() ?: 0.0) * 10).plain()}/-*"
    // The header and five rate lines are joined with newlines. The notice follows after one more
    // newline only when it is not blank, so a blank notice adds no trailing line.
    return listOf("*\uD83D\uDCAF SHREE HARI ONLINE BOOK*\uD83D\uDCAF", line("ANK", ank), line("JODI", jodi), line("S.P.", sp),
        line("D.P.", dp), line("T.P.", tp)).joinToString("\n") + if (notice.isBlank()) "" else "\n$notice"
}

/**
 * Keeps no data of its own. Every value arrives as a MutableState owned by the caller, and this
 * function only reads and writes those states.
 */
@Composable
internal fun AdminRatesCardContent(
    accentGreen: Color, textPrimary: Color, isDark: Boolean, cardBg: Color, textSecondary: Color, onDismiss: () -> Unit,
    isRatesLoading: MutableState<Boolean>, ank: MutableState<String>, jodi: MutableState<String>, sp: MutableState<String>,
    dp: MutableState<String>, tp: MutableState<String>, morningOpen: MutableState<String>, morningClose: MutableState<String>,
    eveningOpen: MutableState<String>, eveningClose: MutableState<String>, minWithdrawal: MutableState<String>,
    sundayOff: MutableState<Boolean>, notice: MutableState<String>, scope: CoroutineScope, adminToken: String,
    context: Context, onSendRateCardToChat: ((String) -> Unit)?, isRatesSaving: MutableState<Boolean>
) {
    val rowMod = Modifier.fillMaxWidth()
    // Scrolls vertically so every row and button stays reachable when the form is taller than the
    // dialog.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("👑 Manage Rates & Timings", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = textPrimary)
        // The spinner shows until loadRates sets loading to false. The fields stay editable during
        // loading, but saving is disabled.
        if (isRatesLoading.value) CircularProgressIndicator(color = accentGreen, modifier = Modifier.align(Alignment.CenterHorizontally))
        Text("Rates (1 : x)", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textSecondary)
        Row(rowMod, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each pair binds a label to its state, and weight(1f) splits the row evenly between
            // the boxes.
            listOf("Ank" to ank, "Jodi" to jodi, "SP" to sp).forEach { (l, st) ->
                RateInputBox(l, st.value, { st.value = it }, Modifier.weight(1f), textPrimary, accentGreen, cardBg, isDark)
            }
        }
        Row(rowMod, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("DP" to dp, "TP" to tp).forEach { (l, st) ->
                RateInputBox(l, st.value, { st.value = it }, Modifier.weight(1f), textPrimary, accentGreen, cardBg, isDark)
            }
        }
        Text("Withdrawal timings", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textSecondary)
        Row(rowMod, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TimingInputBox("Morning open", morningOpen.value, { morningOpen.value = it }, Modifier.weight(1f), textPrimary, isDark)
            TimingInputBox("Morning close", morningClose.value, { morningClose.value = it }, Modifier.weight(1f), textPrimary, isDark)
        }
        Row(rowMod, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TimingInputBox("Evening open", eveningOpen.value, { eveningOpen.value = it }, Modifier.weight(1f), textPrimary, isDark)
            TimingInputBox("Evening close", eveningClose.value, { eveningClose.value = it }, Modifier.weight(1f), textPrimary, isDark)
        }
        // Keeps only digits, so no dot or sign can be entered. A value too large for Int still
        // fails toIntOrNull at save and stops the save.
        TimingInputBox("Min withdrawal (₹)", minWithdrawal.value, { v -> minWithdrawal.value = v.filter { it.isDigit() } }, rowMod, textPrimary, isDark, KeyboardType.Number)
        Row(rowMod, verticalAlignment = Alignment.CenterVertically) {
            Text("Sunday off", Modifier.weight(1f), color = textPrimary, fontWeight = FontWeight.SemiBold)
            Switch(checked = sundayOff.value, onCheckedChange = { sundayOff.value = it })
        }
        TimingInputBox("Notice", notice.value, { notice.value = it }, rowMod, textPrimary, isDark)
        Button(
            onClick = {
                val rates = listOf(ank, jodi, sp, dp, tp).map { it.value.toDoubleOrNull() }
                val minWd = minWithdrawal.value.toIntOrNull()
                if (rates.any { it == null || it <= 0 } || minWd == null) {
                    // Reached when any rate is empty, does not parse, or is zero or negative, or
                    // when the minimum withdrawal is not an Int. For example, "0" for Ank or an
                    // empty withdrawal field stops here and nothing is sent. A minimum of 0 passes
                    // this check.
                    Toast.makeText(context, "Enter every rate and the minimum withdrawal", Toast.LENGTH_SHORT).show(); return@Button
                }
                isRatesSaving.value = true
                scope.launch {
                    // Only the writes run on the IO dispatcher. The launched coroutine itself
                    // stays on the composition scope, so the state and message updates after it
                    // happen there.
                    val res = withContext(Dispatchers.IO) {
                        // The !! operators hold because the check above returns on any null.
                        // mapCatching runs the config write only after the rates write succeeds,
                        // so a failed rates write skips the config write. getOrThrow turns a
                        // failed config write into a failed res.
                        ChatSyncBridge.updateGameRates(adminToken, rates[0]!!, rates[1]!!, rates[2]!!, rates[3]!!, rates[4]!!).mapCatching {
                            ChatSyncBridge.updateWithdrawalConfig(adminToken, morningOpen.value, morningClose.value, eveningOpen.value,
                                eveningClose.value, minWd, sundayOff.value, notice.value).getOrThrow()
                        }
                    }
                    // Cleared on success and on failure alike, so the button becomes usable again.
                    isRatesSaving.value = false
                    // Success shows the fixed confirmation. A failure shows its exception message,
                    // or "Save failed" when the exception has no message.
                    InfoToast(context, res.fold({ "✅ Rates & timings saved" }, { it.message ?: "Save failed" }))
                }
            },
            enabled = !isRatesSaving.value && !isRatesLoading.value, modifier = rowMod,
            colors = ButtonDefaults.buttonColors(containerColor = accentGreen)
        ) { Text(if (isRatesSaving.value) "Saving…" else "Save Rates & Timings") }
        // Shown only when the caller supplies a handler. It formats the current field values,
        // including edits that have not been saved.
        if (onSendRateCardToChat != null) OutlinedButton(
            onClick = { onSendRateCardToChat(rateCardChatText(ank.value, jodi.value, sp.value, dp.value, tp.value, notice.value)) },
            modifier = rowMod
        ) { Text("Send Rate Card to Chat", color = accentGreen) }
        // Only calls onDismiss; it does not save, so pending edits go unsent.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close", color = textSecondary) }
    }
}
