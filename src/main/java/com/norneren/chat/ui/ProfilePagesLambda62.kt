package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope

internal class ProfilePagesLambda62(
    val `$scope`: CoroutineScope,
    val `$rev$delegate`: MutableState<*>,
    val `$api`: Api,
    val `$restored$delegate`: MutableState<*>,
    val `$savedPw$delegate`: MutableState<*>,
    val `$walletOpen$delegate`: MutableState<*>,
    val `$recipient$delegate`: MutableState<*>,
    val `$busy$delegate`: MutableState<*>,
    val `$sent$delegate`: MutableState<*>,
    val `$error$delegate`: MutableState<*>,
    val `$forPw$delegate`: MutableState<*>,
    val `$balance$delegate`: MutableState<*>,
    val `$context`: Context,
    val `$onBack`: () -> Any?
) : () -> Any? {
    /**
     * Arguments must keep this order. Every state here is MutableState<*>, so swapping two of them
     * would still compile but feed onWalletAction the wrong state.
     */
    override fun invoke(): Any? {
        return onWalletAction(`$scope`, `$rev$delegate`, `$api`, `$restored$delegate`, `$savedPw$delegate`, `$walletOpen$delegate`, `$recipient$delegate`, `$busy$delegate`, `$sent$delegate`, `$error$delegate`, `$forPw$delegate`, `$balance$delegate`, `$context`, `$onBack`)
    }
}
