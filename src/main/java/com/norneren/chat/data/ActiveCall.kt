package com.norneren.chat.data

/**
 * Represents an in-progress (or ringing) call in the UI layer.
 *
 * @param id           Unique identifier of the call.
 * @param name         Display name of the remote peer (1:1) or call title (group).
 * @param photo        Optional avatar URL.
 * @param video        `true` → video call, `false` → audio-only.
 * @param outgoing     `true` → the local user initiated this call.
 * @param otherUserId  1:1 call: the remote peer's userId.
 * @param remoteOffer  Offer from the remote peer, if any.
 * @param accepted     Whether the call has been accepted (connecting / active).
 * @param group        `true` → group call.
 * @param participantIds   Participant userIds (group calls only).
 * @param participantNames Participant display names (group calls only).
 * @param sharingScreen    Whether the local user is currently sharing their screen.
 */
data class ActiveCall(
    val id: String,
    val name: String,
    val photo: String? = null,
    val video: Boolean,
    val outgoing: Boolean,
    val otherUserId: String = "",
    val remoteOffer: String? = null,
    val accepted: Boolean = outgoing,
    val group: Boolean = false,
    val participantIds: List<String> = emptyList(),
    val participantNames: List<String> = emptyList(),
    val sharingScreen: Boolean = false,
    // Conversation the call belongs to; empty string when there is none.
    val conversationId: String = ""
)
