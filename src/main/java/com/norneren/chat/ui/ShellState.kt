package com.norneren.chat.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.data.CallRow
import com.norneren.chat.data.ChatFolder
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.FriendRequestRow
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.GroupInfo
import com.norneren.chat.data.StickerPack
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow
import com.norneren.chat.data.User

// One Compose-state class for everything the signed-in shell shows, so its screens can
// read and write these fields directly instead of having each state passed as a parameter.
class ShellState(initialUser: User, draftPrefs: SharedPreferences) {
    var user by mutableStateOf(initialUser)
    var tab by mutableStateOf(Tab.Chats)

    var conversations by mutableStateOf(listOf<Conversation>())
    var presence by mutableStateOf(mapOf<String, Boolean>())
    var open by mutableStateOf<Conversation?>(null)
    // Per-conversation message cache, so an opened chat can render its cached thread at once.
    var threadCache by mutableStateOf(mapOf<String, List<ChatMessage>>())
    /**
     * Private backing field. openWithCache and putThread write it directly, so only writes through
     * messages copy the thread into threadCache.
     */
    private var messagesState by mutableStateOf(listOf<ChatMessage>())
    var messages: List<ChatMessage>
        get() = messagesState
        set(value) {
            messagesState = value
            // Keep the open conversation's cache entry in step.
            open?.id?.let { id -> threadCache = threadCache + (id to value) }
        }
    var friends by mutableStateOf(listOf<FriendRow>())
    var calls by mutableStateOf(listOf<CallRow>())
    var newChat by mutableStateOf(false)                // new-chat screen
    var plusOpen by mutableStateOf(false)               // the + menu
    var searchOpen by mutableStateOf(false)             // search sheet
    // Hides the inline privacy disclosure.
    var hidePrivacy by mutableStateOf(false)
    var profileSection by mutableStateOf<ProfileSection?>(null) // open profile sub-page
    // Admin navigation: current section, the section to return to, and the selected user/conversation.
    var adminSection by mutableStateOf(AdminSection.Home)
    var adminReturn by mutableStateOf(AdminSection.Home)
    /**
     * An empty string means no user is selected; the same applies to adminConvId.
     */
    var adminUserId by mutableStateOf("")
    var adminUserName by mutableStateOf("")
    var adminConvId by mutableStateOf("")
    var adminConvTitle by mutableStateOf("")
    var showQrScanner by mutableStateOf(false)   // camera-scan "add a friend" screen
    var stories by mutableStateOf(listOf<StoryItem>())
    // Status media awaiting the editor.
    var statusPending by mutableStateOf<Uri?>(null)
    // Camera capture target for a status photo.
    var statusCamTarget by mutableStateOf<Uri?>(null)
    // True when the pending status media is a video.
    var statusPendingVideo by mutableStateOf(false)
    // Who viewed your current story.
    var storyViewers by mutableStateOf(listOf<StoryViewerRow>())
    // Who can see your status, whether the privacy sheet is open, and the excepted friend ids.
    var statusPrivacy by mutableStateOf("FRIENDS")
    var statusPrivacyOpen by mutableStateOf(false)
    var statusExceptIds by mutableStateOf(listOf<String>())
    // Incoming friend requests.
    var requests by mutableStateOf(listOf<FriendRequestRow>())
    // Live call session (null when idle).
    var activeCall by mutableStateOf<ActiveCall?>(null)
    // Incoming ringing call awaiting accept/decline.
    var incomingCall by mutableStateOf<ActiveCall?>(null)
    // Missed-call count.
    var missedCount by mutableStateOf(0)

    // True while another account is being added.
    var addingAccount by mutableStateOf(false)

    // The peer is sharing their screen in the open call.
    var peerSharingScreen by mutableStateOf(false)

    // Whether the call has connected.
    var callConnected by mutableStateOf(false)

    var newGroup by mutableStateOf(false)
    // Voice message recording: recording, locked, cancelling and elapsed seconds.
    var recording by mutableStateOf(false)
    var voiceLocked by mutableStateOf(false)
    var voiceCancelling by mutableStateOf(false)
    var voiceSeconds by mutableStateOf(0)
    // Recorded amplitude levels for the waveform.
    var voiceLevels by mutableStateOf(listOf<Float>())
    // The live recorder.
    var voiceCapture by mutableStateOf<VoiceCapture?>(null)
    // Users the composer can @mention.
    var mentionUsers by mutableStateOf(listOf<User>())
    // Create-poll sheet.
    var pollOpen by mutableStateOf(false)
    // Camera choice, location and video-note sheets.
    var cameraChoice by mutableStateOf(false)
    var locationChoice by mutableStateOf(false)

    var videoNoteOpen by mutableStateOf(false)
    // Marks the pending attachment as view-once.
    var pendingViewOnce by mutableStateOf(false)
    // Chat folders, the selected folder filter, and the chats unlocked in this session.
    var folders by mutableStateOf(listOf<ChatFolder>())
    var selectedFolderId by mutableStateOf<String?>(null)
    /**
     * Unlocks last only as long as this state object does. They are never written to draftPrefs or
     * any other store here.
     */
    var unlockedChats by mutableStateOf(setOf<String>())
    // Locked chat awaiting its PIN before it opens.
    var pendingUnlock by mutableStateOf<Conversation?>(null)
    // Sticker packs and their loading flag.
    var stickerPacks by mutableStateOf(listOf<StickerPack>())

    var stickersLoading by mutableStateOf(false)

    // Live-location share: end time (0 = no active share) and the conversation it belongs to.
    var liveLocationUntil by mutableStateOf(0L)

    /**
     * Read together with liveLocationUntil. When no share is active, this may still hold an old
     * id.
     */
    var liveLocationConvId by mutableStateOf<String?>(null)

    // Photo or video awaiting the editor before sending.
    var pendingPhoto by mutableStateOf<Uri?>(null)
    var pendingVideo by mutableStateOf<Uri?>(null)
    // the other person is typing in the open thread.
    var peerTyping by mutableStateOf(false)
    // Conversations where someone is typing, for the chat list rows.
    var typingIds by mutableStateOf(setOf<String>())
    // Whether the realtime socket is connected.
    var socketConnected by mutableStateOf(true)
    // Chat-list refresh error (null = none).
    var listError by mutableStateOf<String?>(null)
    var showChatInfo by mutableStateOf(false)
    // Info panel details.
    var groupInfo by mutableStateOf<GroupInfo?>(null)

    var groupInfoLoading by mutableStateOf(false)

    var threadMedia by mutableStateOf(listOf<ChatMedia>())

    // Wallpaper revision, bumped so a new wallpaper repaints.
    var wallpaperRev by mutableStateOf(0)

    // Request to jump to a message in the thread.
    var jumpToMsg by mutableStateOf<String?>(null)

    // Chat row to highlight.
    var flashConvId by mutableStateOf<String?>(null)

    // ID card QR screen.
    var showIdCard by mutableStateOf(false)
    // Request to open the status composer.
    var openStatusComposer by mutableStateOf(false)

    // Pinned-message ids.
    var pinnedIds by mutableStateOf(listOf<String>())

    // User awaiting block confirmation.
    var pendingBlock by mutableStateOf<User?>(null)

    var pendingReport by mutableStateOf<User?>(null)
    var reportReason by mutableStateOf("SPAM")   // ReportReason code
    // Per-chat composer drafts (chat id to text), seeded from the string entries in the draft store.
    var drafts by mutableStateOf(
        draftPrefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap(),
    )

    /** Cached messages for a conversation, or an empty list. */
    fun cachedMessages(convId: String): List<ChatMessage> = threadCache[convId].orEmpty()

    /** Open a conversation with its cached thread pre-filled. */
    fun openWithCache(c: Conversation) {
        open = c
        peerTyping = false
        showChatInfo = false
        // Assigns the backing field rather than messages, so opening a chat does not rewrite its
        // cache entry with the same list. A chat with no cache entry opens empty.
        messagesState = threadCache[c.id].orEmpty()
    }

    /** Store a loaded thread into the cache, and show it only if that conversation
     *  is still the open one. */
    fun putThread(convId: String, list: List<ChatMessage>) {
        threadCache = threadCache + (convId to list)
        // A load that finishes after the user has switched chats only fills the cache and leaves
        // the visible thread alone.
        if (open?.id == convId) messagesState = list
    }

    /** Apply a delivery/seen receipt to the visible thread and every cached thread,
        then upgrade the conversations' preview ticks. */
    fun applyReceipt(messageId: String, delivered: Boolean, seen: Boolean, conversationId: String? = null) {
        messagesState = MessageReceipts.applyReceipt(messagesState, messageId, delivered, seen, conversationId)
        // Every cached thread gets the receipt too, so a chat that is not open shows the new ticks
        // when reopened.
        threadCache = threadCache.mapValues { (_, ms) -> MessageReceipts.applyReceipt(ms, messageId, delivered, seen, conversationId) }
        // Read after the receipt is applied. ticksFor compares only its id, so the tail message
        // still matches.
        val newTail = messagesState.lastOrNull()
        val openId = open?.id
        if (openId != null) {
            // open is a separate Conversation value from its entry in conversations, so it needs
            // its own upgrade to keep the header in step with the list.
            open = open?.let { ticksFor(messageId, newTail, openId, conversationId, delivered, seen, it) }
        }
        conversations = conversations.map { ticksFor(messageId, newTail, openId, conversationId, delivered, seen, it) }
    }

    /** Upgrade ONE conversation's preview tick for a receipt: on a match with its own last sent
     * message, on a match with the visible thread's tail in the open conversation, or, for a
     * receipt without a message id, on a match of the receipt's conversation id. */
    private fun ticksFor(messageId: String, tail: ChatMessage?, openId: String?, receiptConvId: String?, delivered: Boolean, seen: Boolean, c: Conversation): Conversation {
        // Only the latest message marked mine counts. A conversation with no cache entry can
        // upgrade only through the conversation-id rule below.
        val ownTail = threadCache[c.id]?.lastOrNull { it.mine }
        val upgrade = when {
            messageId.isNotBlank() && ownTail?.id == messageId -> true
            // The visible tail is compared only for the open conversation, so a matching id in
            // another chat's list row is ignored.
            messageId.isNotBlank() && tail?.id == messageId && c.id == openId -> true
            // A blank message id only matches a non-blank conversation id, never every
            // conversation at once.
            messageId.isBlank() && !receiptConvId.isNullOrBlank() && receiptConvId == c.id -> true
            else -> false
        }
        if (!upgrade) return c
        // Ticks only move forward. Each flag is ORed with the old value, and seen also implies
        // delivered. For example, with lastDelivered true and a receipt where seen is true,
        // lastSeen becomes true and lastStatus becomes "seen". If delivered and seen are both
        // false, the flags stay as they were. lastStatus also stays the same unless one of them is
        // already true.
        return c.copy(
            lastDelivered = c.lastDelivered || delivered || seen,
            lastSeen = c.lastSeen || seen,
            lastStatus = if (c.lastSeen || seen) "seen" else if (c.lastDelivered || delivered || seen) "delivered" else c.lastStatus,
        )
    }
}
