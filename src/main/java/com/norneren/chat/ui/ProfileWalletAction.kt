/*
 * Wraps a no-argument callback that hands the captured scope, api, ten wallet state holders,
 * context and onBack to onWalletAction and returns its result.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope

internal class ProfileWalletAction(
    val scope: CoroutineScope,
    val rev: MutableState<*>,
    val api: Api,
    val restored: MutableState<*>,
    val savedPw: MutableState<*>,
    val walletOpen: MutableState<*>,
    val recipient: MutableState<*>,
    val busy: MutableState<*>,
    val sent: MutableState<*>,
    val error: MutableState<*>,
    val forPw: MutableState<*>,
    val balance: MutableState<*>,
    val context: Context,
    val onBack: () -> Any?
) : () -> Any? {
    /**
     * Arguments are positional and most share the type MutableState<*>, so swapping two of them
     * still compiles.
     */
    override fun invoke(): Any? {
        return onWalletAction(scope, rev, api, restored, savedPw, walletOpen, recipient, busy, sent, error, forPw, balance, context, onBack)
    }
}
