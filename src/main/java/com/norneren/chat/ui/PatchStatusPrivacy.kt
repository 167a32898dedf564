/*
 * Sets whoCanSeeStatus and statusExceptIds on freshly read settings, keeping the other fields;
 * failures are ignored.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

suspend fun patchStatusPrivacy(session: Session, id: String, state: ShellState) {
    runCatching {
        val s = session.api.userSettings()
        session.api.patchSettings(s.copy(whoCanSeeStatus = id, statusExceptIds = state.statusExceptIds))
    }
}
