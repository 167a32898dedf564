/*
 * Update check result built by Api.checkAppUpdate; each field defaults to empty, zero or false,
 * and clientVersionCode is not set there.
 */
package com.norneren.chat.data

data class AppUpdateInfo(
    val updateAvailable: Boolean = false,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val apkUrl: String = "",
    val title: String = "",
    val notes: String = "",
    val forceUpdate: Boolean = false,
    val apkSha256: String = "",
    val clientVersionCode: Int = 0
)
