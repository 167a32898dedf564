/*
 * Click handler that launches removeStory in the given scope. It passes that same scope on, so the
 * reload after deletion has one to use.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class RemoveStoryClick(
    private val scope: CoroutineScope,
    private val api: Api,
    private val s: JSONObject,
    private val ctx: android.content.Context,
    private val rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeStory(ctx, scope, api, s, rows) }
    }
}
