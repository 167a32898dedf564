package com.norneren.chat.ui

import com.norneren.chat.Session
import org.json.JSONObject

/**
 * Loads STUN/TURN config from the server.
 */
internal class IceServersRequest(
    private val session: Session,
) {
    /**
     * Unlike the sibling requests, errors here reach the caller uncaught.
     */
    suspend operator fun invoke(): List<JSONObject> =
        session.api.iceServers()
}
