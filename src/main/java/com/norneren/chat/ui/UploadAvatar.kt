/*
 * Uploads a file with its mime type and returns the string the API gives back.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

import java.io.File

private suspend fun uploadAvatar(session: Session, tmp: File, mime: String): String {
    return session.api.uploadFile(tmp, mime)
}
