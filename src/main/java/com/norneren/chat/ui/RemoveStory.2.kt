package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the story and drops it from the shown list on success. */
internal suspend fun removeStory(
    session: Session,
    item: StoryItem,
    state: ShellState,
    ctx: Context
) {
    // Failure comes back as a Result, so the list only changes after a confirmed deletion.
    val result = withContext(Dispatchers.IO) { deleteStoryResult(session, item) }
    if (result.isSuccess) {
        // Drops every entry with this id.
        state.stories = state.stories.filter { it.id != item.id }
        Toast.makeText(ctx, "Status deleted", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(ctx, e.message ?: "Could not delete", Toast.LENGTH_SHORT).show()
    }
}
