/*
 * Routes an opened message either to pdfMsg or to the media viewer state. Documents with a PDF
 * name go to pdfMsg. Any other message is converted to a viewer item and given an index.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatMessage

internal class OpenMessageHandler(
    private val activeViewerItems: List<MediaViewerItem>,
    private val viewerItems: List<MediaViewerItem>,
    private val pdfMsg: MutableState<ChatMessage?>,
    private val viewerOverride: MutableState<MediaViewerItem?>,
    private val viewerIndex: MutableState<Int?>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        // The type check ignores case, and any one of the three name fields passing isPdfName is
        // enough; the return keeps such messages out of the viewer state.
        if (msg.type.equals("DOCUMENT", ignoreCase = true) &&
            (isPdfName(msg.fileName) || isPdfName(msg.mediaUrl) || isPdfName(msg.localPath))
        ) {
            pdfMsg.value = msg
            return
        }

        val item = msg.toViewerItem()
        viewerOverride.value = item
        // Prefer the position in the active list, then the full list, else one past the end
        viewerIndex.value = item?.let { selected ->
            val index =
                activeViewerItems.indexOfFirst { current -> current.id == selected.id }
                    .takeIf { current -> current >= 0 }
                    ?: viewerItems.indexOfFirst { current -> current.id == selected.id }
                        .takeIf { current -> current >= 0 }
            // Example: with 4 items in viewerItems and no match in either list, the index is 4,
            // one past the end. A null item leaves the index null.
            index ?: viewerItems.size
        }
    }
}
