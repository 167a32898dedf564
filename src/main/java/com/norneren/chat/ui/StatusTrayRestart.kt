package com.norneren.chat.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.User

/** Re-runs [StatusTray] with the same arguments when its scope recomposes. */
class StatusTrayRestart(
    private val mine: List<StoryItem>,
    private val me: User?,
    private val onAddStatus: () -> Unit,
    private val onOpenStories: (List<StoryItem>, Int) -> Unit,
    private val onOpenProfile: (User) -> Unit,
    private val onPickMedia: (Uri) -> Unit,
    private val onStoryReply: (User, String) -> Unit,
    private val stories: List<StoryItem>,
    private val onDelete: (StoryItem) -> Unit,
    private val onCameraClick: () -> Unit,
    private val onGalleryClick: () -> Unit,
    private val onTextClick: () -> Unit,
    private val photoUri: Uri?,
    private val hasCamera: Boolean,
    private val onDismiss: () -> Unit,
    private val onFilter: (StatusFilter) -> Unit,
    private val isLoading: Boolean,
    private val onRetry: () -> Unit,
    private val onSelect: (Int) -> Unit
) : @Composable () -> Unit {
    /**
     * Every field is fixed when this object is built, so each recomposition through it redraws the
     * tray with those same captured values and callbacks.
     */
    @Composable
    override fun invoke() {
        // The fields go by name to StatusTray's parameters. The ones it has no parameter for
        // (mine, the profile/reply/text/filter/retry/select callbacks, hasCamera, isLoading) are
        // covered inside it: it splits out my stories itself and opens its own composer and viewer.
        StatusTray(
            stories = stories,
            user = me,
            onAddStatus = onAddStatus,
            onOpenStories = onOpenStories,
            onDelete = onDelete,
            onPickCamera = onCameraClick,
            onPickGallery = onGalleryClick,
            pendingMedia = photoUri,
        )
    }
}
