// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: each user's chat folders.
package com.norneren.chat.stubs

import org.json.JSONObject

class Folder(val id: String, val ownerId: String, var name: String, var emoji: String) {
    var conversationIds = listOf<String>()
}

val folderRoutes = mapOf(
    "GET /api/folders" to auth(::listFolders),
    "POST /api/folders" to auth(::createFolder),
    "PATCH /api/folders" to auth(::patchFolder),
    "DELETE /api/folders" to auth(::deleteFolder),
)

private fun folderJson(f: Folder) = JSONObject().put("id", f.id).put("name", f.name).put("emoji", f.emoji)
    .put("conversationIds", jsonList(f.conversationIds))

private fun Call.folder(id: String): Folder =
    Store.folders[id]?.takeIf { it.ownerId == me.id } ?: throw Fail(404, "Folder not found")

/** The caller's conversations among those asked for. */
private fun Call.ownConversations(): List<String> {
    val ids = body.optJSONArray("conversationIds") ?: return emptyList()
    return (0 until ids.length()).map { ids.optString(it) }.distinct()
        .filter { Store.conversations[it]?.members?.containsKey(me.id) == true }
}

private fun listFolders(c: Call) =
    JSONObject().put("folders", jsonList(Store.folders.values.filter { it.ownerId == c.me.id }.map(::folderJson)))

private fun createFolder(c: Call): Any {
    val f = Folder(Store.nextId(), c.me.id, c.need("name"), c.str("emoji").ifBlank { "📁" })
    f.conversationIds = c.ownConversations()
    Store.folders[f.id] = f
    return folderJson(f)
}

private fun patchFolder(c: Call): Any {
    val f = c.folder(c.need("id"))
    if (c.body.has("name")) f.name = c.need("name")
    if (c.body.has("emoji")) f.emoji = c.str("emoji").ifBlank { "📁" }
    if (c.body.has("conversationIds")) f.conversationIds = c.ownConversations()
    return folderJson(f)
}

private fun deleteFolder(c: Call): Any {
    Store.folders.remove(c.folder(c.needQuery("id")).id)
    return JSONObject()
}
