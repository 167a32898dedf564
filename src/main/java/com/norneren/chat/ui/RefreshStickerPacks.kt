/*
 * Reloads sticker packs into shell state, then clears the loading flag.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

suspend fun refreshStickerPacks(state: ShellState, session: Session) {
    state.stickerPacks = loadStickerPacks(session.api)
    state.stickersLoading = false
}
