package com.norneren.chat.data

import org.json.JSONObject

/**
 * Accepts a nested object or a JSON-encoded string; blank, "null" or unparsable text yields null.
 */
private fun JSONObject.optJsonObjectFlexible(key: String): JSONObject? {
    optJSONObject(key)?.let { return it }
    val raw = opt(key) ?: return null
    if (raw == JSONObject.NULL) return null
    if (raw is String && raw.isNotBlank() && raw != "null") {
        return runCatching { JSONObject(raw) }.getOrNull()
    }
    return null
}
