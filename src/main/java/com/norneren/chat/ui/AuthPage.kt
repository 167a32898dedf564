package com.norneren.chat.ui

/**
 * Declaration order fixes ordinals and the order of entries.
 */
private enum class AuthPage { Welcome, Login, Referral, Register, ScanLink, ScanReferral }
