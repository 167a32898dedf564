package com.norneren.chat.ui

import androidx.compose.foundation.isSystemInDarkTheme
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-width admin dialog for editing rate multipliers, session timings, the minimum withdrawal
 * and the notice text. When onSendRateCardToChat is null, no chat callback is handed to the card
 * content.
 */
@Composable
fun AdminRatesManagerDialog(
    adminToken: String = "admin_token_master",
    onDismiss: () -> Unit,
    onSendRateCardToChat: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // This scope is cancelled when the dialog leaves composition, so work launched from the card
    // content stops with it.
    val scope = rememberCoroutineScope()
    
    // 1. Rate Multiplier States
    var isRatesLoading by remember { mutableStateOf(true) }
    var isRatesSaving by remember { mutableStateOf(false) }
    
    // Multipliers are kept as text so they bind directly to RateInputBox. These values show until
    // a load replaces them.
    var ankMultiplier by remember { mutableStateOf("10") }
    var jodiMultiplier by remember { mutableStateOf("100") }
    var spMultiplier by remember { mutableStateOf("140") }
    var dpMultiplier by remember { mutableStateOf("240") }
    var tpMultiplier by remember { mutableStateOf("600") }

    // 2. Matka Timings States
    var timingMorningOpen by remember { mutableStateOf("10:00 AM") }
    var timingMorningClose by remember { mutableStateOf("12:00 PM") }
    var timingEveningOpen by remember { mutableStateOf("07:00 PM") }
    var timingEveningClose by remember { mutableStateOf("08:00 PM") }

    // 3. Withdrawal & Special Notice States
    var minWithdrawalAmount by remember { mutableStateOf("1000") }
    var sundayHolidayActive by remember { mutableStateOf(true) }
    var specialNoticeText by remember { mutableStateOf("दिन में 2 बार होगा 🙏🏻 | मिनिमम withdrawal 1000/- | ⭕SUNDAY OFF⭕") }

    // Colours follow the system dark-mode setting.
    val bgColor = if (isDark) Color(0xFF1F2C34) else Color.White
    val textPrimary = if (isDark) Color(0xFFE9EDEF) else Color(0xFF0F172A)
    val textSecondary = if (isDark) Color(0xFF8696A0) else Color(0xFF64748B)
    val accentGreen = Color(0xFF1FAE56)
    val cardBg = if (isDark) Color(0xFF111B21) else Color(0xFFF8FAFC)

    // Fetch rates on dialog mount
    LaunchedEffect(Unit) {
        // This runs once when the dialog enters composition, not on each recomposition. The load
        // runs on the IO dispatcher so the main thread is not blocked.
        withContext(Dispatchers.IO) {
            loadRates(
                adminToken, ankMultiplier, jodiMultiplier, spMultiplier, 
                dpMultiplier, tpMultiplier, timingMorningOpen, timingMorningClose, 
                timingEveningOpen, timingEveningClose, minWithdrawalAmount, 
                sundayHolidayActive, specialNoticeText, isRatesLoading
            )
        }
    }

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
 * Unlike RateInputBox, input is not filtered, so free text such as "07:00 PM" is accepted as
 * typed. Its focus colours are fixed and do not depend on accentGreen.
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
