package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun restoreDraft(scope: CoroutineScope, initialDraft: String, draftDelegate: MutableState<String>) {
    // Delegates the work, with the state passed before the draft text.
    setDraftValue(draftDelegate, initialDraft)
}
