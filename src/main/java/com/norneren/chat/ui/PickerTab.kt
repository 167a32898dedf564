package com.norneren.chat.ui

/** Tabs of the picker panel. */
internal enum class PickerTab { None, Emoji, Gif, Sticker }
