/*
 * Describes one device session; fields other than id and device default to empty or false.
 */
package com.norneren.chat.data

data class DeviceSession(
    val id: String,
    val device: String,
    val userAgent: String = "",
    val ip: String = "",
    val lastUsed: String = "",
    val current: Boolean = false
)
