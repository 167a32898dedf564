/*
 * Fetches chat folders, falling back to st.folders when the API call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatFolder

suspend fun fetchFolders(
    st: ShellState,
    session: Session,
): List<ChatFolder> =
    runCatching { session.api.folders() }.getOrElse { st.folders }
