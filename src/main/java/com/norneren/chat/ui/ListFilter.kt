/*
 * Four chat-list filter choices; ordinal follows declaration order.
 */
package com.norneren.chat.ui

internal enum class ListFilter { All, Unread, Groups, Favourites }
