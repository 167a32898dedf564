package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.StoryItem

/**
 * Cell for another user's story pack in the status tray; the pack's latest story
 * supplies the name, photo and live state.
 */
class StatusItemContent(private val items: List<List<StoryItem>>, private val onOpenStories: (List<StoryItem>, Int) -> Unit, private val sparkUsers: MutableState<Set<String>>, private val viewing: MutableState<List<StoryItem>?>, private val startIdx: MutableState<Int>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        // last() throws NoSuchElementException on an empty pack, so every pack here must hold at
        // least one story.
        val latest = pack.last()

            // Reading sparkUsers.value during composition makes the cell recompose when that set
            // changes. onPress does nothing because only the user's own cell adds a status.
            StatusTrayCell(
                name = firstName(latest.userName),
                photoName = latest.userName,
                photo = latest.photo,
                hasStory = true,
                viewed = pack.all { s -> s.viewedByMe },
                added = false,
                live = latest.isLiveStory(),
                spark = latest.userId in sparkUsers.value,
                onClick = { openPack(onOpenStories, viewing, startIdx, pack) },
                onPress = {}
            )
    }
}
