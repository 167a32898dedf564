package com.norneren.chat.ui

import com.norneren.chat.CallEngine
import com.norneren.chat.Session

/**
 * Prepares the call engine and fetches the ICE servers. Both are
 * best-effort: each throw is caught and ignored.
 */
internal fun prepareCall(engine: CallEngine, session: Session) {
    runCatching { engine.prepare() }
    // Runs even if prepare threw; its return value is not kept here.
    runCatching { session.api.iceServers() }
}
