package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norneren.chat.data.Conversation

// Item content of the archived conversations list: one conversation row per item.
class ArchivedFolderItemContent(internal val items: List<*>, internal val drafts: Map<*, *>, internal val typingIds: Set<*>, internal val onOpen: (Conversation) -> Unit, internal val onUnarchive: (Conversation) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // If the caller left scope's bits unset (changed and 6 == 0), compare scope here: 4 marks
        // it changed, 2 unchanged.
        var dirty = if (changed and 6 == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        // Same rule for index: 32 marks it changed, 16 unchanged.
        if (changed and 0x30 == 0) dirty = dirty or (if (composer.changed(index)) {
            32
        } else {
            16
        })
        // The row is skipped only when the masked flags equal 146, which includes the unchanged
        // marks 2 and 16, and the composer allows skipping.
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws if an item is not a Conversation.
            val conversation = items[index] as Conversation
            composer.startReplaceGroup(877622751)
            // A missing draft gives null. A non-String value throws on the cast.
            val draft = drafts[conversation.id] as String?
            val typing = typingIds.contains(conversation.id)

            composer.startReplaceGroup(859602462)
            // Rebuilt only when onOpen or the conversation changes, so the row otherwise keeps the
            // same click instance.
            val openChanged = composer.changed(onOpen) or composer.changed(conversation)
            var openClick = composer.rememberedValue()
            if (openChanged || openClick === Composer.Empty) {
                openClick = { onOpen(conversation) }
                composer.updateRememberedValue(openClick)
            }
            val onOpenClick = openClick as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(859604003)
            val unarchiveChanged = composer.changed(onUnarchive) or composer.changed(conversation)
            var unarchiveClick = composer.rememberedValue()
            if (unarchiveChanged || unarchiveClick === Composer.Empty) {
                unarchiveClick = { onUnarchive(conversation) }
                composer.updateRememberedValue(unarchiveClick)
            }
            val onUnarchiveClick = unarchiveClick as () -> Unit
            composer.endReplaceGroup()

            // This group keeps its own remembered slot, so this click is cached separately from
            // onOpenClick even though both call onOpen.
            composer.startReplaceGroup(859605758)
            val rowChanged = composer.changed(onOpen) or composer.changed(conversation)
            var rowClick = composer.rememberedValue()
            if (rowChanged || rowClick === Composer.Empty) {
                rowClick = { onOpen(conversation) }
                composer.updateRememberedValue(rowClick)
            }
            val onRowClick = rowClick as () -> Unit
            composer.endReplaceGroup()

            // Archived rows always pass false for the three flags and null for the last callback.
            ConversationRow(conversation, draft, typing, false, false, onOpenClick, onUnarchiveClick, onRowClick, false, null, composer, 27648, 768)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
