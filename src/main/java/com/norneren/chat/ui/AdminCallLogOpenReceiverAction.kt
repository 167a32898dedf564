package com.norneren.chat.ui

import org.json.JSONObject

/** Opens the receiver profile from an admin call log row. */
internal fun AdminCallLogOpenReceiverAction(onOpenUser: (userId: String, userName: String) -> Unit, receiver: JSONObject): () -> Unit = {
    onOpenUser(receiver.optString("id"), receiver.optString("fullName"))
}
