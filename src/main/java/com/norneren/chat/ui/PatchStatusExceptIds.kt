/*
 * Reads settings, replaces statusExceptIds from state and writes them back, ignoring any failure.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

suspend fun patchStatusExceptIds(session: Session, state: ShellState) {
    runCatching {
        val s = session.api.userSettings()
        session.api.patchSettings(s.copy(statusExceptIds = state.statusExceptIds))
    }
}
