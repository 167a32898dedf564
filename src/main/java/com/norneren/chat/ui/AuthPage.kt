/*
 * Screens of the sign-in flow: welcome, login, referral, registration and scanning.
 */
package com.norneren.chat.ui

internal enum class AuthPage { Welcome, Login, Referral, Register, ScanLink, ScanReferral }
