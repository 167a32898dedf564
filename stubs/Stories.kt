// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: stories (status posts) for 24 hours: post, list, view, like, the author's viewers,
// delete. Who sees them follows the author's whoCanSeeStatus setting and the story's exceptions.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

class Story(val id: String, val userId: String, val type: String, val content: String, val bgColor: String, val createdAt: Instant) {
    var mediaUrl: String? = null
    var musicUrl: String? = null
    var musicTitle: String? = null
    var exceptIds = setOf<String>()
    /** Viewers (not the author) and when they first looked. */
    val views = LinkedHashMap<String, Instant>()
    val likes = LinkedHashSet<String>()
}

private const val STORY_SECONDS = 24 * 3600L

val storyRoutes = mapOf(
    "GET /api/stories/list" to auth(::listStories),
    "GET /api/stories/mine" to auth(::myStories),
    "POST /api/stories/create" to auth(::createStory),
    "POST /api/stories/like" to auth(::likeStory),
    "POST /api/stories/view" to auth(::viewStory),
    "POST /api/stories/delete" to auth(::deleteStory),
)

/** Stories still up, oldest first. */
fun liveStories(): List<Story> = Store.stories.values.filter { it.createdAt.isAfter(now().minusSeconds(STORY_SECONDS)) }

private fun canSee(s: Story, u: UserRec): Boolean {
    if (u.id == s.userId) return true
    val author = Store.user(s.userId)
    if (u.id in s.exceptIds || Store.blockedEitherWay(author, u)) return false
    return when (author.settings.optString("whoCanSeeStatus", "FRIENDS")) {
        "EVERYONE" -> true
        "FRIENDS" -> u.id in author.friends
        else -> false
    }
}

private fun storyJson(s: Story, me: UserRec) = JSONObject()
    .put("id", s.id).put("type", s.type).put("content", s.content).put("bgColor", s.bgColor).put("mediaUrl", s.mediaUrl)
    .put("musicUrl", s.musicUrl).put("musicTitle", s.musicTitle).put("createdAt", s.createdAt.toString())
    .put("viewedByMe", me.id in s.views).put("viewCount", s.views.size)
    .put("likeCount", s.likes.size).put("likedByMe", me.id in s.likes)

/** A live story the caller may see, else 404. */
private fun Call.story(): Story =
    Store.stories[need("storyId")]?.takeIf { it in liveStories() && canSee(it, me) } ?: throw Fail(404, "Story not found")

/** One group per author, the caller's own first. */
private fun listStories(c: Call): Any {
    val byAuthor = liveStories().filter { canSee(it, c.me) }.groupBy { it.userId }
    val groups = byAuthor.entries.sortedByDescending { it.key == c.me.id }.map { (id, list) ->
        JSONObject().put("user", userJson(Store.user(id))).put("stories", jsonList(list.map { storyJson(it, c.me) }))
    }
    return JSONObject().put("stories", jsonList(groups))
}

private fun myStories(c: Call): Any {
    val rows = liveStories().filter { it.userId == c.me.id }.map { s ->
        storyJson(s, c.me).put("viewers", jsonList(s.views.map { (id, at) ->
            JSONObject().put("user", userJson(Store.user(id))).put("viewedAt", at.toString())
        }))
    }
    return JSONObject().put("stories", jsonList(rows))
}

private fun createStory(c: Call): Any {
    val mediaUrl = c.str("mediaUrl").ifBlank { null }
    if (c.str("content").isEmpty() && mediaUrl == null) throw Fail(400, "Story is empty")
    val s = Story(Store.nextId(), c.me.id, c.str("type").ifBlank { "TEXT" }, c.str("content"), c.str("bgColor").ifBlank { "#10b981" }, now())
    s.mediaUrl = mediaUrl
    s.musicUrl = c.str("musicUrl").ifBlank { null }
    s.musicTitle = c.str("musicTitle").ifBlank { null }
    val except = c.body.optJSONArray("exceptUserIds")
    s.exceptIds = (0 until (except?.length() ?: 0)).map { except!!.optString(it) }.toSet()
    Store.stories[s.id] = s
    return storyJson(s, c.me)
}

/** Toggles the caller's like. */
private fun likeStory(c: Call): Any {
    val s = c.story()
    if (!s.likes.remove(c.me.id)) s.likes.add(c.me.id)
    return JSONObject().put("liked", c.me.id in s.likes).put("likeCount", s.likes.size)
}

private fun viewStory(c: Call): Any {
    val s = c.story()
    if (s.userId != c.me.id) s.views.putIfAbsent(c.me.id, now())
    return JSONObject()
}

private fun deleteStory(c: Call): Any {
    val s = c.story()
    if (s.userId != c.me.id) throw Fail(403, "You can only delete your own story")
    Store.stories.remove(s.id)
    return JSONObject()
}
