/*
 * Converts a user profile to and from org.json objects, and toJson and fromJson use the same key
 * names, so each can read what the other writes.
 */
package com.norneren.chat.data

import org.json.JSONException
import org.json.JSONObject

/** A user profile plus presence. */
data class User(
    val id: String,
    val publicId: String,
    val username: String,
    val fullName: String,
    val about: String = "",
    val profilePhoto: String? = null,
    val role: String = "USER",
    val isOnline: Boolean = false,
    val lastSeen: String? = null
) {
    /** Serializes this user to JSON; optional fields are left out when null. */
    @Throws(JSONException::class)
    fun toJson() = JSONObject().apply {
        put("id", id); put("publicId", publicId); put("username", username)
        put("fullName", fullName); put("about", about)
        // A null photo leaves the key out entirely, and fromJson's has check turns that missing
        // key back into null, so null survives a round trip.
        profilePhoto?.let { put("profilePhoto", it) }
        put("role", role); put("isOnline", isOnline)
        lastSeen?.let { put("lastSeen", it) }
    }

    companion object {
        /**
         * Missing keys never throw here: text fields become empty strings, role falls back to
         * "USER" and isOnline falls back to false.
         */
        fun fromJson(o: JSONObject) = User(
            id = o.optString("id"),
            publicId = o.optString("publicId"),
            username = o.optString("username"),
            fullName = o.optString("fullName"),
            about = o.optString("about"),
            profilePhoto = if (o.has("profilePhoto")) o.optString("profilePhoto") else null,
            role = o.optString("role", "USER"),
            isOnline = o.optBoolean("isOnline", false),
            lastSeen = if (o.has("lastSeen")) o.optString("lastSeen") else null
        )
    }
}
