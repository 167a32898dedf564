package com.norneren.chat.ui

import org.json.JSONObject

/** Opens the caller profile from an admin call log row. */
internal fun AdminCallLogOpenCallerAction(onOpenUser: (userId: String, userName: String) -> Unit, caller: JSONObject): () -> Unit = {
    onOpenUser(caller.optString("id"), caller.optString("fullName"))
}
