package com.norneren.chat.ui

import com.norneren.chat.Session
import org.json.JSONObject

/**
 * An empty statusExceptIds is sent as a null exceptUserIds, never as an empty list; failures
 * propagate.
 */
suspend fun createStoryPayload(
    session: Session,
    draft: StoryDraft,
    uploadedUrl: String?,
    musicUrl: String?,
    st: ShellState,
): JSONObject =
    session.api.createStory(
        content = draft.content,
        type = draft.type,
        mediaUrl = uploadedUrl,
        bgColor = draft.bgColor,
        musicUrl = musicUrl,
        musicTitle = draft.musicTitle,
        exceptUserIds = st.statusExceptIds.takeIf { it.isNotEmpty() },
    )
