package com.norneren.chat.ui

import com.norneren.chat.Session

import org.json.JSONObject

// Fetch the ICE server config from the server.
suspend fun iceRequest(session: Session): List<JSONObject> = session.api.iceServers()
