/*
 * Loads the user's withdrawal settings, shows them, collects bank details and an amount, and sends
 * a withdrawal request through ChatSyncBridge. WithdrawalDialog keeps every piece of form state in
 * remembered variables and hands each value, with a setter lambda, down to WithdrawalForm, which
 * keeps no state of its own. The settings load off the main thread when the dialog first opens,
 * and the submit button stays disabled until that load ends. Saved bank details then fill any
 * blank fields. On submit, withdrawalError must return null before the network call is made.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.ui.theme.BrandGreen
import com.norneren.chat.ui.components.FormField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norneren.chat.data.WithdrawalConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dialog for entering bank details and requesting a withdrawal
 * from the available balance.
 */
@Composable
fun WithdrawalDialog(
    userToken: String,
    availableBalance: Double,
    onDismiss: () -> Unit,
    onWithdrawalSubmitted: (Double) -> Unit = {}
) {
    // The context is used only for toasts, and the scope lives as long as this composition, so
    // retry and submit coroutines are cancelled if the dialog leaves.
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    val scope = rememberCoroutineScope()
    
    // State management
    var config by remember { mutableStateOf<WithdrawalConfig?>(null) }
    // This starts true so the submit button is disabled until the first settings load has
    // finished.
    var loading by remember { mutableStateOf(true) }
    // The fields live here rather than in the form, so their text survives each recomposition of
    // WithdrawalForm.
    var accNo by remember { mutableStateOf("") }
    var ifscCode by remember { mutableStateOf("") }
    var holderName by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var phoneText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // Theme helpers
    val bg = if (isDark) Color(0xFF1F2C34) else Color.White
    // Each colour picks its dark or light value from the system theme once per composition.
    val textPrimary = Color(if (isDark) 0xFFE9EDEF else 0xFF0F172A)
    val textMuted = Color(if (isDark) 0xFF8696A0 else 0xFF64748B)
    val brandGreen = BrandGreen
    val cardBg = Color(if (isDark) 0xFF111B21 else 0xFFF8FAFC)

    // Load config on mount
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this only once per entry into composition, and the blocking
        // bridge call runs on the IO dispatcher. A null result leaves config null, and the form
        // then shows a retry button.
        withContext(Dispatchers.IO) {
            config = loadWithdrawalConfig(userToken)
            loading = false
        }
    }

    // Turning off the platform default width lets the Surface below take 94% of the window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.94f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(20.dp),
            color = bg,
            tonalElevation = 8.dp
        ) {
            WithdrawalForm(
                cardBg = cardBg,
                isDark = isDark,
                textPrimary = textPrimary,
                textMuted = textMuted,
                context = context,
                availableBalance = availableBalance,
                scope = scope,
                userToken = userToken,
                onWithdrawalSubmitted = onWithdrawalSubmitted,
                onDismiss = onDismiss,
                loading = loading,
                onLoadingChange = { loading = it },
                brandGreen = brandGreen,
                config = config,
                onConfigChange = { config = it },
                accNo = accNo,
                onAccNoChange = { accNo = it },
                ifscCode = ifscCode,
                onIfscCodeChange = { ifscCode = it },
                holderName = holderName,
                onHolderNameChange = { holderName = it },
                bankName = bankName,
                onBankNameChange = { bankName = it },
                amountText = amountText,
                onAmountTextChange = { amountText = it },
                phoneText = phoneText,
                onPhoneTextChange = { phoneText = it },
                isSubmitting = isSubmitting,
                onSubmittingChange = { isSubmitting = it }
            )
        }
    }
}

/** The withdrawal settings (windows, minimum, saved bank details); null when the backend gave none. */
internal fun loadWithdrawalConfig(userToken: String): WithdrawalConfig? = ChatSyncBridge.getWithdrawalConfig(userToken)

/** Why a request cannot go out yet, or null when it may. */
internal fun withdrawalError(
    config: WithdrawalConfig?, amountText: String, availableBalance: Double,
    accNo: String, ifscCode: String, holderName: String, bankName: String, phoneText: String
): String? {
    // Empty or malformed text such as "" or "1.2.3" parses to null and falls to the "Enter an
    // amount" case.
    val amount = amountText.toDoubleOrNull()
    // The first failing rule wins, so settings problems hide field problems. For example, with a
    // minimum of 100, a balance of 50 and an amount of "75", the message is the minimum, not the
    // balance.
    return when {
        config == null -> "Withdrawal settings could not be loaded"
        // Sunday blocks requests only when both flags are true.
        config.isSunday && config.sundayOff -> "Withdrawals are off on Sunday"
        !config.isWindowOpen -> "Withdrawals are open ${config.morningWindow} and ${config.eveningWindow}"
        // A field of only spaces counts as blank.
        listOf(accNo, ifscCode, holderName, bankName, phoneText).any { it.isBlank() } -> "Fill in every bank detail"
        amount == null || amount <= 0 -> "Enter an amount"
        amount < config.minWithdrawal -> "Minimum withdrawal is ₹${config.minWithdrawal}"
        // An amount exactly equal to the balance passes.
        amount > availableBalance -> "Amount is more than your balance"
        else -> null
    }
}

/**
 * Draws the header, the settings card or its loading or retry state, six input fields, and the
 * Cancel and Request buttons. Every change goes back to the caller through the matching callback.
 */
@Composable
internal fun WithdrawalForm(
    cardBg: Color, isDark: Boolean, textPrimary: Color, textMuted: Color, context: Context, availableBalance: Double,
    scope: CoroutineScope, userToken: String, onWithdrawalSubmitted: (Double) -> Unit, onDismiss: () -> Unit,
    loading: Boolean, onLoadingChange: (Boolean) -> Unit, brandGreen: Color,
    config: WithdrawalConfig?, onConfigChange: (WithdrawalConfig?) -> Unit,
    accNo: String, onAccNoChange: (String) -> Unit, ifscCode: String, onIfscCodeChange: (String) -> Unit,
    holderName: String, onHolderNameChange: (String) -> Unit, bankName: String, onBankNameChange: (String) -> Unit,
    amountText: String, onAmountTextChange: (String) -> Unit, phoneText: String, onPhoneTextChange: (String) -> Unit,
    isSubmitting: Boolean, onSubmittingChange: (Boolean) -> Unit
) {
    // Saved bank details fill the fields that are still empty.
    LaunchedEffect(config) {
        // Only blank fields are filled, so text the user typed is never overwritten. This runs
        // again whenever config changes, for example after a retry, and a missing key fills "".
        config?.savedBankDetails?.let { d ->
            if (accNo.isBlank()) onAccNoChange(d["account_number"].orEmpty())
            if (ifscCode.isBlank()) onIfscCodeChange(d["ifsc_code"].orEmpty())
            if (holderName.isBlank()) onHolderNameChange(d["account_holder_name"].orEmpty())
            if (bankName.isBlank()) onBankNameChange(d["bank_name"].orEmpty())
            if (phoneText.isBlank()) onPhoneTextChange(d["phone_number"].orEmpty())
        }
    }
    // The column scrolls so the buttons stay reachable on short screens or when the keyboard is
    // open.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("🏦 Withdraw to Bank", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = textPrimary)
        // The balance is formatted with grouping and two decimals in the default locale, so
        // 12345.6 shows as 12,345.60.
        Text("Available: ₹${String.format("%,.2f", availableBalance)}", color = brandGreen, fontWeight = FontWeight.Bold)
        // There are three states: a spinner while loading, a retry button when loading failed, or
        // the settings card. Retry sets loading back to true, so the submit button is disabled
        // until the new result arrives.
        if (loading) CircularProgressIndicator(color = brandGreen, modifier = Modifier.align(Alignment.CenterHorizontally))
        else if (config == null) TextButton(onClick = {
            onLoadingChange(true)
            scope.launch { onConfigChange(withContext(Dispatchers.IO) { loadWithdrawalConfig(userToken) }); onLoadingChange(false) }
        }) { Text("Could not load withdrawal settings — Retry", color = textMuted) }
        else Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cardBg).padding(10.dp)) {
            // The active window label is added in brackets only when it is not null.
            Text(if (config.isWindowOpen) "🟢 Open now${config.activeWindow?.let { " ($it)" } ?: ""}" else "🔴 Closed now",
                color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text("Morning ${config.morningWindow} • Evening ${config.eveningWindow}${if (config.sundayOff) " • Sunday off" else ""}", color = textMuted, fontSize = 12.sp)
            Text("Minimum ₹${config.minWithdrawal}", color = textMuted, fontSize = 12.sp)
            // The notice and the rule text each appear only when not blank.
            listOf(config.notice, config.ruleText).filter { it.isNotBlank() }.forEach { Text(it, color = textMuted, fontSize = 12.sp) }
        }
        FormField(holderName, onHolderNameChange, "Account holder name")
        // Non-digits are dropped as the user types, so "12 34-5" is stored as "12345".
        FormField(accNo, { v -> onAccNoChange(v.filter { it.isDigit() }) }, "Account number")
        // "  sbin0001 " becomes "SBIN0001", and only the outer spaces are trimmed.
        FormField(ifscCode, { onIfscCodeChange(it.uppercase().trim()) }, "IFSC code")
        FormField(bankName, onBankNameChange, "Bank name")
        // The digits are kept and cut to ten, so "98765-43210-12" becomes "9876543210".
        FormField(phoneText, { v -> onPhoneTextChange(v.filter { it.isDigit() }.take(10)) }, "Phone number")
        // Digits and dots are kept, so several dots can get through, and that text is then
        // rejected by the parse in withdrawalError.
        FormField(amountText, { v -> onAmountTextChange(v.filter { it.isDigit() || it == '.' }) }, "Amount (₹)")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Cancel", color = textMuted) }
            Button(
                onClick = {
                    val error = withdrawalError(config, amountText, availableBalance, accNo, ifscCode, holderName, bankName, phoneText)
                    if (error != null) { Toast.makeText(context, error, Toast.LENGTH_SHORT).show(); return@Button }
                    val amount = amountText.toDouble()
                    onSubmittingChange(true)
                    scope.launch {
                        // The submit call blocks, so it runs on the IO dispatcher. Its success
                        // value is the message shown to the user.
                        val res = withContext(Dispatchers.IO) {
                            ChatSyncBridge.submitWithdrawal(userToken, amount, "bank", accNo, ifscCode, holderName, bankName, phoneText)
                        }
                        // Submitting is reset before the result is handled, so the button is
                        // enabled again after a failure.
                        onSubmittingChange(false)
                        // On success the toast is shown first, then the caller gets the amount,
                        // and the dialog closes last.
                        res.onSuccess { InfoToast(context, it); onWithdrawalSubmitted(amount); onDismiss() }
                            .onFailure { InfoToast(context, it.message ?: "Withdrawal failed") }
                    }
                },
                enabled = !isSubmitting && !loading,
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
            ) { Text(if (isSubmitting) "Sending…" else "Request Withdrawal") }
        }
    }
}
