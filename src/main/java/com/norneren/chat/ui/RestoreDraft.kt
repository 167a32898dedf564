/*
 * Restores a draft by passing the initial text and the draft state to setDraftValue.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun restoreDraft(scope: CoroutineScope, initialDraft: String, draft: MutableState<String>) {
    setDraftValue(draft, initialDraft)
}
