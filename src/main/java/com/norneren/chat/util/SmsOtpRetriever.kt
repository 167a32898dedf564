/*
 * Listens for SMS_RETRIEVED broadcasts from Google Play services and turns each successful one
 * into either a consent Intent handed to onConsentIntent or a 4-digit code passed to onOtp. start
 * asks Play services to begin both the SMS User Consent and SMS Retriever flows, then registers a
 * single receiver guarded by SmsRetriever.SEND_PERMISSION. stop unregisters that receiver and
 * clears the stored references. When no consent Intent is present, the broadcast's message text
 * goes through ingestConsentSms, which relies on the companion's extractOtp; extractOtp can also
 * be called without an instance.
 */
package com.norneren.chat.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

class SmsOtpRetriever(
    private val context: Context,
    private val onConsentIntent: (Intent) -> Unit,
    private val onOtp: ((String) -> Unit)? = null,
) {
    /**
     * Set only after a registerReceiver call returns without throwing, so stop does not try to
     * unregister a receiver that never got registered.
     */
    private var isRegistered = false
    private var consentReceiver: BroadcastReceiver? = null
    private var smsDirectReceiver: BroadcastReceiver? = null

    /**
     * Calling start again without stop registers a second receiver and replaces consentReceiver,
     * so stop would then unregister only the newer one.
     */
    fun start() {
        startSmsUserConsent()
        registerConsentReceiver()
    }

    fun stop() {
        if (isRegistered) {
            consentReceiver?.let {
                // runCatching absorbs the IllegalArgumentException Android throws for a receiver
                // that is not registered.
                runCatching { context.unregisterReceiver(it) }
            }
            isRegistered = false
        }
        consentReceiver = null
        smsDirectReceiver = null
    }

    // Starts both the SMS User Consent and the SMS Retriever APIs, ignoring failures.
    private fun startSmsUserConsent() {
        runCatching {
            // A null sender number lets a consent prompt appear for a matching message from any
            // sender.
            SmsRetriever.getClient(context).startSmsUserConsent(null)
        }
        runCatching {
            // This flow delivers the message text itself rather than a consent Intent, which is
            // the case the else branch in onReceive handles.
            SmsRetriever.getClient(context).startSmsRetriever()
        }
    }


    private fun registerConsentReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                // Both flows broadcast SMS_RETRIEVED_ACTION, so this one receiver serves both and
                // tells them apart by which extra is present.
                if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return

                // On API 33 and up the typed getParcelable overload is used, and the deprecated
                // one below that; the consent Intent is read with the same split.
                val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
                }

                if (status == null) return
                // Only SUCCESS is handled, so a timeout or any other status code ends without a
                // callback.
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        }
                        // The caller must launch this Intent; the text from that path reaches this
                        // class only if it is later passed to ingestConsentSms.
                        if (consentIntent != null) {
                            onConsentIntent(consentIntent)
                        } else {
                            val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                            if (!message.isNullOrBlank()) {
                                ingestConsentSms(message)
                            }
                        }
                    }
                }
            }
        }
        consentReceiver = receiver
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)

        // The broadcast comes from Google Play services, so the receiver is exported on Tiramisu+.
        try {
            // SEND_PERMISSION limits which senders can deliver to this receiver, which is exported
            // on these versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    ContextCompat.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
            }
            isRegistered = true
        } catch (e: Exception) {
            // Fall back to registering without flags.
            runCatching {
                // If this also throws, isRegistered stays false and stop skips the unregister
                // call.
                context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
                isRegistered = true
            }
        }
    }

    /**
     * Returns the extracted code and also passes it to onOtp; null, blank or unmatched input
     * returns null and fires no callback.
     */
    fun ingestConsentSms(sms: String?): String? {
        val otp = extractOtp(sms)
        if (otp != null) onOtp?.invoke(otp)
        return otp
    }

    private fun registerSmsDirectReceiver() {
    }

    companion object {
        // Prefer OTP if keyword appears before the code.
        private val KEYWORD_PREFIX_PATTERN = Pattern.compile(
            "(?i)(?:otp|code|pin|verification)[^0-9]{0,15}(\\b\\d{4,6}\\b)"
        )

        // Also handle patterns like: "3113 is the OTP ..."
        private val KEYWORD_SUFFIX_PATTERN = Pattern.compile(
            "(?i)(\\b\\d{4,6}\\b)[^0-9]{0,15}(?:is the otp|is your otp|is otp|otp|code|verification)"
        )

        // Prefer the final exact 4-digit token in the message.
        private val EXACT_4_DIGIT_PATTERN = Pattern.compile("\\b(\\d{4})\\b")

        // Last-resort fallback.
        private val FALLBACK_OTP_PATTERN = Pattern.compile("\\b(\\d{4,6})\\b")

        /**
         * Tries a code after a keyword, then before a keyword, then the last standalone 4-digit
         * token, then the first 4–6 digit token; the result is always 4 characters or null. For
         * example, "Your OTP is 123456" matches the keyword-prefix pattern and yields "1234", and
         * "Amount 2500 paid. Your OTP is 7731" yields "7731".
         */
        fun extractOtp(sms: String?): String? {
            if (sms.isNullOrBlank()) return null

            val prefixMatcher = KEYWORD_PREFIX_PATTERN.matcher(sms)
            if (prefixMatcher.find()) {
                // group(1) always has 4 to 6 digits, so take(4) always leaves exactly 4 and the
                // length check never rejects it.
                val candidate = prefixMatcher.group(1)?.take(4)
                if (!candidate.isNullOrBlank() && candidate.length == 4) return candidate
            }

            // For example, "482913 is your OTP" matches here with group "482913", which take(4)
            // cuts to "4829".
            val suffixMatcher = KEYWORD_SUFFIX_PATTERN.matcher(sms)
            if (suffixMatcher.find()) {
                val candidate = suffixMatcher.group(1)?.take(4)
                if (!candidate.isNullOrBlank() && candidate.length == 4) return candidate
            }

            // Find the last exact 4-digit token in the SMS.
            val matcher = EXACT_4_DIGIT_PATTERN.matcher(sms)
            // Each match overwrites the last, so the final standalone 4-digit number wins; for
            // example, "Ref 1111, use 2222" yields "2222".
            var lastMatch: String? = null
            while (matcher.find()) {
                lastMatch = matcher.group(1)
            }
            if (!lastMatch.isNullOrBlank() && lastMatch.length == 4) return lastMatch

            val fallbackMatcher = FALLBACK_OTP_PATTERN.matcher(sms)
            // Reached only when no token has exactly 4 digits, so this picks the first 5- or
            // 6-digit token; for example, "Ref 98765" yields "9876". Runs longer than 6 digits
            // never match because of the word boundaries.
            if (fallbackMatcher.find()) return fallbackMatcher.group(1)?.take(4)
            return null
        }
    }
}
