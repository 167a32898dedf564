/*
 * Removes a story in one of two ways. The JSON overload deletes through the admin API and reloads
 * the whole list. The Session overload deletes and filters the item out of ShellState locally.
 * Both run the network call on Dispatchers.IO, then show a toast on the caller's context.
 */
package com.norneren.chat.ui

import android.widget.Toast

import com.norneren.chat.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

suspend fun removeStory(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    api: Api,
    s: JSONObject,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
) {
    // deleteStory never throws, so r holds either success or the caught error.
    val r = withContext(Dispatchers.IO) { deleteStory(api, s) }
    if (r.isSuccess) { InfoToast(ctx, "Removed"); loadAdminStories(scope, api, rows) }
    r.exceptionOrNull()?.let {
        InfoToast(ctx, it.message ?: "Failed")
    }
}

/** Deletes the story and drops it from the shown list on success. */
internal suspend fun removeStory(
    session: Session,
    item: StoryItem,
    state: ShellState,
    ctx: Context
) {
    val result = withContext(Dispatchers.IO) { deleteStoryResult(session, item) }
    if (result.isSuccess) {
        // Filtering by id avoids a refetch and drops every entry with that id.
        state.stories = state.stories.filter { it.id != item.id }
        Toast.makeText(ctx, "Status deleted", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(ctx, e.message ?: "Could not delete", Toast.LENGTH_SHORT).show()
    }
}
