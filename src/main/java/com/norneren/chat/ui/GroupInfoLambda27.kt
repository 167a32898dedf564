package com.norneren.chat.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.GroupInfo

/** Re-invokes [GroupInfoScreen] with the captured screen arguments. */
class GroupInfoLambda27(
    val info: GroupInfo,
    val loading: Boolean,
    val myId: String,
    val friends: List<FriendRow>,
    val disappearingSeconds: Int,
    val inviteLink: String,
    val media: List<ChatMedia>,
    val onlineCount: Int,
    val starred: List<ChatMessage>,
    val pinned: List<ChatMessage>,
    val muted: Boolean,
    val onBack: () -> Unit,
    val onRename: (String) -> Unit,
    val onDescription: (String) -> Unit,
    val onCopyLink: () -> Unit,
    val onIcon: (Uri) -> Unit,
    val onAddMembers: (List<String>) -> Unit,
    val onSetRole: (String, String) -> Unit,
    val onResetLink: () -> Unit,
    val onLeave: () -> Unit,
    val onExport: () -> Unit,
    val onRemoveMember: (String) -> Unit,
    val onMute: (Boolean) -> Unit,
    val onDisappearing: (Int) -> Unit,
    val onShareLink: () -> Unit,
    val onWallpaper: (String) -> Unit,
    val wallpaper: String,
    val chatPinned: Boolean,
    val onPin: (Boolean) -> Unit,
    val onOpenMessage: (String) -> Unit,
) {

    /**
     * Passes every captured field, in declared order. Several callback fields share types, so a
     * swapped argument still compiles but wires the wrong callback.
     */
    @Composable
    operator fun invoke() = GroupInfoScreen(
        info, loading, myId, friends, disappearingSeconds, inviteLink, media, onlineCount, starred, pinned,
        muted, onBack, onRename, onDescription, onCopyLink, onIcon, onAddMembers, onSetRole, onResetLink, onLeave,
        onExport, onRemoveMember, onMute, onDisappearing, onShareLink, onWallpaper, wallpaper, chatPinned, onPin, onOpenMessage,
    )
}
