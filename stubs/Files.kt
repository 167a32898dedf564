// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: multipart uploads (files and profile photos), served back without a token at the URL
// the upload returns.
package com.norneren.chat.stubs

import jakarta.servlet.http.HttpServletResponse
import org.json.JSONObject

class StoredFile(val bytes: ByteArray, val mime: String)

const val UPLOADS = "/uploads/"

val fileRoutes = mapOf(
    "POST /api/files/upload" to auth { c -> JSONObject().put("url", c.upload()) },
    "POST /api/users/avatar" to auth(::uploadAvatar),
)

/** Keeps the multipart part "file" and returns its public URL. */
private fun Call.upload(): String {
    val part = runCatching { req.getPart("file") }.getOrNull() ?: throw Fail(400, "file is required")
    val safeName = (part.submittedFileName ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
    val name = Store.nextId() + "-" + safeName
    Store.files[name] = StoredFile(part.inputStream.use { it.readBytes() }, part.contentType ?: "application/octet-stream")
    return base + UPLOADS + name
}

private fun uploadAvatar(c: Call): Any {
    c.me.profilePhoto = c.upload()
    return JSONObject().put("user", userJson(c.me))
}

fun serveUpload(path: String, resp: HttpServletResponse) {
    val file = synchronized(Store) { Store.files[path.removePrefix(UPLOADS)] }
    if (file == null) {
        resp.status = 404
        return
    }
    resp.contentType = file.mime
    resp.setContentLength(file.bytes.size)
    resp.outputStream.write(file.bytes)
}
