/*
 * Creates a folder off the calling thread and appends it to the shell's folder list, or shows a
 * short error toast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addCreatedFolder(st: ShellState, ctx: Context, session: Session, name: String) {
    val folder = withContext(Dispatchers.IO) { createFolderOrNull(session, name) }
    // A null result covers any failure caught in createFolderOrNull; otherwise the list is
    // replaced by a copy with the new folder appended.
    if (folder != null) st.folders = st.folders + folder else Toast.makeText(ctx, "Could not create folder", Toast.LENGTH_SHORT).show()
}
