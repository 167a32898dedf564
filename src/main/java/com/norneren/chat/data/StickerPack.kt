package com.norneren.chat.data

/** A named pack of stickers. */
data class StickerPack(val id: String, val name: String, val stickers: List<String>)
