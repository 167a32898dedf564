package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes a status and, on success, drops it from [ShellState.stories].
 * On failure keeps the story and reports the error instead. The network
 * call runs on IO; results are reported via toast.
 */
internal suspend fun deleteStoryAndNotify(session: Session, item: StoryItem, state: ShellState, ctx: Context) {
    val result = withContext(Dispatchers.IO) { deleteStoryResult(session, item) }
    if (result.isSuccess) {
        // Removes every entry with this id, not only the first, and assigns a new list rather than
        // mutating the old one.
        state.stories = state.stories.filterNot { it.id == item.id }
        Toast.makeText(ctx, "Status deleted", Toast.LENGTH_SHORT).show()
    }
    // Only a failed result has an exception, so exactly one of the two toasts shows.
    result.exceptionOrNull()?.let {
        Toast.makeText(ctx, it.message ?: "Could not delete", Toast.LENGTH_SHORT).show()
    }
}
