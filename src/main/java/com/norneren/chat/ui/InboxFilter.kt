/*
 * Three inbox filter choices; ordinal follows declaration order.
 */
package com.norneren.chat.ui

internal enum class InboxFilter { ALL, PENDING_BETS, UNREAD }
