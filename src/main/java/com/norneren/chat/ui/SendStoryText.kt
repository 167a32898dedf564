/*
 * Sends the story text into chat cid as the current user's message.
 */
package com.norneren.chat.ui

internal fun sendStoryText(session: com.norneren.chat.Session, cid: String, storyText: String, st: ShellState): com.norneren.chat.data.ChatMessage {
    return session.api.sendText(cid, storyText, st.user.id)
}
