/*
 * These are the Status tab's pieces: opening a pack, the per-pack viewer, the privacy menu and
 * picker, my avatar, and the actions behind them. rememberStatusActions builds one StatusActions
 * with a camera launcher and a content picker. A picked or shot file is written into
 * ShellState.statusPending, and post uploads that media on IO, creates the story, then clears the
 * pending media and reloads the stories. Privacy choices change ShellState at once and then patch
 * the server settings. All shared state lives in ShellState; the UI code only reads it and calls
 * these callbacks.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.TextMuted
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sections of the status list. */
enum class StatusFilter { Recent, Viewed, Muted }

/** Opens a pack at its first unviewed story, or from the start when all are viewed. */
internal fun openPack(onOpenStories: (List<StoryItem>, Int) -> Unit, viewing: MutableState<List<StoryItem>?>, startIdx: MutableState<Int>, list: List<StoryItem>) {
    // indexOfFirst gives -1 when every story is viewed, and coerceAtLeast turns that into 0. With
    // viewed flags [true, false, true] the start is 1; with all true, or an empty list, it is 0.
    val start = list.indexOfFirst { !it.viewedByMe }.coerceAtLeast(0)
    // The pack and its start index go into the caller's state before onOpenStories, so both hold
    // the same values.
    viewing.value = list
    startIdx.value = start
    onOpenStories(list, start)
}

/**
 * One pack in the story viewer. A finished pack, or a close, goes to [onGroupDone] with the
 * stories seen so far; a delete hides the story at once ([onDeleted]) and then removes it ([onDelete]).
 */
@Composable
fun StoryGroupViewer(
    group: List<StoryItem>, startFrom: Int, onGroupDone: (List<StoryItem>) -> Int, onViewed: (StoryItem) -> Unit,
    onReply: (StoryItem, String) -> Unit, onLoadViewers: (StoryItem) -> Unit, onDelete: (StoryItem) -> Unit,
    onDeleted: (StoryItem) -> Unit, onLike: (StoryItem) -> Unit,
) {
    // Keyed on group, so the seen list starts empty for each new pack.
    var seen by remember(group) { mutableStateOf(listOf<StoryItem>()) }
    // onViewed drops any earlier entry with the same id before appending, so each story appears
    // once, in order of its latest viewing. Closing reports only those stories; finishing reports
    // the whole group. The Int that onGroupDone returns is ignored.
    StoryViewerScreen(
        group, startFrom,
        onClose = { onGroupDone(seen) },
        onViewed = { s -> seen = seen.filter { it.id != s.id } + s; onViewed(s) },
        onReply = onReply, onViewers = onLoadViewers,
        onDelete = { s -> onDeleted(s); onDelete(s) },
        onNextGroup = { onGroupDone(group) },
        onLike = onLike,
    )
}

/** The status ⋮ menu: who can see my status ("EXCEPT" asks for the excepted friends). */
@Composable
fun StatusPrivacyMenu(onPrivacy: (String) -> Unit, statusPrivacy: String, onDismiss: () -> Unit) {
    // Each pair is a server code and its label; the entry whose code equals statusPrivacy gets a
    // check mark. A click dismisses the menu before passing the code on.
    listOf("EVERYONE" to "Everyone", "FRIENDS" to "My friends", "EXCEPT" to "My friends except…", "NOBODY" to "Nobody").forEach { (code, label) ->
        ChatDropdownItem(if (code == statusPrivacy) "✓ $label" else label, { onDismiss(); onPrivacy(code) })
    }
}

/** My status avatar: my latest photo status, else my profile photo. */
@Composable
fun MyStatusAvatar(user: User, mine: List<StoryItem>) {
    // The last image story in list order with a URL wins. The type is compared ignoring case.
    val photo = mine.lastOrNull { it.type.equals("IMAGE", true) && it.mediaUrl != null }?.mediaUrl
    if (photo != null) AsyncImage(photo, "My status", Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    else UserAvatar(user.fullName, user.profilePhoto, 48.dp)
}

/** Picks the friends who won't see my status. */
@Composable
fun StatusPrivacySheet(friends: List<FriendRow>, except: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) {
    // Seeded from except only on first composition; later changes to except do not reset the ticks
    // while the dialog stays up.
    var picked by remember { mutableStateOf(except.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Hide my status from…") },
        text = {
            Column {
                if (friends.isEmpty()) Text("No friends yet.", color = TextMuted)
                friends.forEach { f ->
                    val id = f.user.id
                    // The whole row toggles the id in or out of the set.
                    Row(Modifier.fillMaxWidth().clickable { picked = if (id in picked) picked - id else picked + id }, verticalAlignment = Alignment.CenterVertically) {
                        // A null onCheckedChange leaves the row's clickable as the only toggle.
                        Checkbox(id in picked, null)
                        Text(f.user.fullName, color = OnSurface)
                    }
                }
            }
        },
        confirmButton = { TextButton({ onSave(picked.toList()) }) { Text("Done") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** The root's status callbacks (Status tab and tray), with the pickers they launch. */
class StatusActions internal constructor(
    private val st: ShellState, private val session: Session, private val scope: CoroutineScope, private val ctx: Context,
    private val launch: (String) -> Unit,
) {
    fun post(draft: StoryDraft) {
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The upload runs first, and its URL goes to the media slot, or to the music
                    // slot for MUSIC drafts.
                    val url = draft.mediaUri?.let { uploadStoryMedia(it, draft.type) }
                    if (draft.type == "MUSIC") createStoryPayload(session, draft, null, url, st) else createStoryPayload(session, draft, url, null, st)
                }
            }.onSuccess {
                clearPending()
                InfoToast(ctx, "Status posted")
                loadStories(st, session)
            }.onFailure { InfoToast(ctx, it.message ?: "Could not post status") }
        }
    }

    private suspend fun uploadStoryMedia(uri: Uri, type: String): String {
        // The resolver's type is used when it has one; otherwise the draft type picks a default,
        // so "VOICE" gives "audio/mp4".
        val mime = ctx.contentResolver.getType(uri) ?: when (type) { "VIDEO" -> "video/mp4"; "VOICE" -> "audio/mp4"; "MUSIC" -> "audio/mpeg"; else -> "image/jpeg" }
        // The extension is the MIME subtype without parameters, so "audio/mp4; codecs=x" becomes
        // "mp4".
        val tmp = File(ctx.cacheDir, "story-${System.currentTimeMillis()}.${mime.substringAfter('/').substringBefore(';')}")
        // A null stream raises an error, which post's runCatching turns into a failure toast.
        ctx.contentResolver.openInputStream(uri)?.use { input -> tmp.outputStream().use { input.copyTo(it) } } ?: error("Could not read the file")
        // The temp copy is deleted whether or not the upload succeeds.
        return try { uploadStoryFile(session, tmp, mime) } finally { tmp.delete() }
    }

    fun viewed(item: StoryItem) {
        // My own stories are never marked viewed.
        if (item.mine) return
        scope.launch {
            withContext(Dispatchers.IO) { markStoryViewed(session, item) }
            // The local flag changes only after the server call has returned.
            st.stories = st.stories.map { if (it.id == item.id) it.copy(viewedByMe = true) else it }
        }
    }

    fun reply(item: StoryItem, text: String) { scope.launch { sendStoryReply(session, item, text, st, ctx) } }
    fun loadViewers(item: StoryItem) { scope.launch { loadStoryViewers(st, session, item) } }
    fun delete(item: StoryItem) { scope.launch { deleteStoryAndNotify(session, item, st, ctx) } }

    fun like(item: StoryItem) {
        scope.launch {
            // Success yields the liked flag and the new count, which replace those fields on the
            // matching story.
            withContext(Dispatchers.IO) { likeStoryResult(session, item) }
                .onSuccess { (liked, n) -> st.stories = st.stories.map { if (it.id == item.id) it.copy(likedByMe = liked, likeCount = n) else it } }
                .onFailure { InfoToast(ctx, it.message ?: "Could not like") }
        }
    }

    /** A ⋮ menu choice: "EXCEPT" opens the friend picker; the others are saved (and clear the exceptions). */
    fun privacy(code: String) {
        // "EXCEPT" only opens the picker; nothing is saved until saveExcept.
        if (code == "EXCEPT") { st.statusPrivacyOpen = true; return }
        savePrivacy(code, emptyList())
    }

    /** The excepted friends from the picker: friends minus these see my status. */
    fun saveExcept(ids: List<String>) {
        // The picker closes first, then the excepted ids are saved under the "FRIENDS" code.
        st.statusPrivacyOpen = false
        savePrivacy("FRIENDS", ids)
    }

    private fun savePrivacy(code: String, except: List<String>) {
        // Local state changes before the network call, so the UI shows the choice at once. A
        // failed save only shows a toast and is not reverted.
        st.statusPrivacy = code
        st.statusExceptIds = except
        scope.launch {
            // The current settings are fetched and copied with only whoCanSeeStatus changed, so
            // the other fields keep their server values.
            withContext(Dispatchers.IO) { runCatching { session.api.patchSettings(session.api.userSettings().copy(whoCanSeeStatus = code)) } }
                .onFailure { InfoToast(ctx, it.message ?: "Could not save") }
            // The exception list is patched after the settings call, whatever its outcome.
            patchStatusExceptIds(session, st)
        }
    }

    /**
     * "camera" selects the TakePicture launcher; every other string is a MIME filter for the
     * content picker.
     */
    fun pickCamera() = launch("camera")
    fun pickGallery() = launch("image/*")
    fun pickVideo() = launch("video/*")
    fun clearPending() { st.statusPending = null; st.statusPendingVideo = false }
}

/** The status callbacks for the root; loads my status privacy once. */
@Composable
fun rememberStatusActions(st: ShellState, session: Session): StatusActions {
    val ctx = LocalContext.current
    // Main, so the toasts after IO work run on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // TakePicture writes into the Uri stored in statusCamTarget before launch, and that Uri
    // becomes pending only when the capture reports success.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) { st.statusPending = st.statusCamTarget; st.statusPendingVideo = false }
    }
    // This records whether the current pick asked for video, because the GetContent result carries
    // only a Uri.
    val pickingVideo = remember { mutableStateOf(false) }
    // A cancelled pick returns null and leaves any pending media as it was.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { st.statusPendingVideo = pickingVideo.value; st.statusPending = uri }
    }
    LaunchedEffect(Unit) {
        // A null settings result leaves the local privacy fields untouched.
        withContext(Dispatchers.IO) { fetchUserSettings(session) }?.let { st.statusPrivacy = it.whoCanSeeStatus; st.statusExceptIds = it.statusExceptIds }
    }
    // Without keys the actions object is built once, keeping the first composition's context and
    // launchers.
    return remember {
        StatusActions(st, session, scope, ctx) { what ->
            if (what == "camera") {
                // The authority must match a FileProvider declared in the manifest; the file goes
                // in the cache dir under a timestamped name.
                val target = FileProvider.getUriForFile(ctx, "com.norneren.chat.files", File(ctx.cacheDir, "status-${System.currentTimeMillis()}.jpg"))
                st.statusCamTarget = target
                camera.launch(target)
            } else {
                pickingVideo.value = what.startsWith("video")
                pick.launch(what)
            }
        }
    }
}
