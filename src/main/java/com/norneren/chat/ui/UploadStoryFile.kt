/*
 * Uploads tmp with the given MIME type; failures are not caught.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import java.io.File

suspend fun uploadStoryFile(
    session: Session,
    tmp: File,
    mime: String,
): String =
    session.api.uploadFile(tmp, mime)
