package com.norneren.chat.ui

import com.norneren.chat.data.ChatFolder

// Toggles the folder selection: clears it when already selected, otherwise selects this folder.
internal class ChatFilterFolderClick(internal val onSelectFolder: (String?) -> Unit, internal val selected: Boolean, internal val folder: ChatFolder) : Function0<Unit> {
    override fun invoke() {
        // selected is fixed at construction, so a stale instance toggles against the old state.
        onSelectFolder(if (selected) null else folder.id)
    }
}
