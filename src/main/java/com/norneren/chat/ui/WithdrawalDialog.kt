package com.norneren.chat.ui

import androidx.compose.foundation.isSystemInDarkTheme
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
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // Coroutines the form launches on this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    
    // State management
    var config by remember { mutableStateOf<WithdrawalConfig?>(null) }
    // Starts true so the form shows its loading state until the config load finishes.
    var loading by remember { mutableStateOf(true) }
    var accNo by remember { mutableStateOf("") }
    var ifscCode by remember { mutableStateOf("") }
    var holderName by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var phoneText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // Theme helpers
    val bg = if (isDark) Color(0xFF1F2C34) else Color.White
    val textPrimary = Color(if (isDark) 0xFFE9EDEF else 0xFF0F172A)
    val textMuted = Color(if (isDark) 0xFF8696A0 else 0xFF64748B)
    val brandGreen = Color(0xFF1FAE56)
    val cardBg = Color(if (isDark) 0xFF111B21 else 0xFFF8FAFC)

    // Load config on mount
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once while the dialog is in composition; a changed
        // userToken does not trigger a reload. The blocking call runs on the IO dispatcher, off
        // the main thread.
        withContext(Dispatchers.IO) {
            val loaded = loadWithdrawalConfig(userToken)
            config = loaded
            // Config is assigned before loading is cleared, so the form already has the loaded
            // value when it leaves the loading state.
            loading = false
        }
    }

    // With the platform default width turned off, the Surface's 0.94 width fraction applies to the
    // full window.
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
            // The form only holds values and setters. All state stays here, so every field resets
            // each time the dialog leaves composition.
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
