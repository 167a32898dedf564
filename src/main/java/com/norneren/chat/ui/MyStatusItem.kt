package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.User

/** The signed-in user's own cell at the head of the status tray. */
class MyStatusItem(private val me: User?, private val mine: List<StoryItem>, private val onAddStatus: () -> Unit, private val onOpenStories: (List<StoryItem>, Int) -> Unit, private val composerOpen: MutableState<Boolean>, private val viewing: MutableState<List<StoryItem>?>, private val startIdx: MutableState<Int>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // The viewed guard matters because all() on an empty list is true. The live badge
            // comes only from the last story in mine.
            StatusTrayCell(
                name = "Me",
                photoName = me?.fullName ?: "Me",
                photo = me?.profilePhoto,
                hasStory = mine.isNotEmpty(),
                viewed = mine.isNotEmpty() && mine.all { it.viewedByMe },
                added = true,
                live = mine.lastOrNull()?.isLiveStory() == true,
                onClick = {
                    if (mine.isEmpty()) { composerOpen.value = true; onAddStatus() }
                    else openPack(onOpenStories, viewing, startIdx, mine)
                },
                onPress = { composerOpen.value = true; onAddStatus() }
            )
    }
}
