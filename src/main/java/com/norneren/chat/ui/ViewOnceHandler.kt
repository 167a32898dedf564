/*
 * Opens a view-once message in the media viewer after a suspending call launched in the given
 * scope, so invoke returns before the result arrives. The result of onViewOnce is converted and
 * shown, not the tapped message itself. A null result or a null viewer item changes no state.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewOnceHandler(
    private val scope: CoroutineScope,
    private val onViewOnce: suspend (ChatMessage) -> ChatMessage?,
    private val viewerItems: List<MediaViewerItem>,
    private val viewerOverride: MutableState<MediaViewerItem?>,
    private val viewerIndex: MutableState<Int?>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        scope.launch {
            onViewOnce(msg)?.toViewerItem()?.let { item ->
                viewerOverride.value = item
                viewerIndex.value =
                    viewerItems.indexOfFirst { current -> current.id == item.id }.takeIf { current -> current >= 0 }
                        ?: viewerItems.size
            }
        }
    }
}
