// Replacement for GIPHY's search endpoint (https://api.giphy.com/v1/gifs/search), the one outside
// call of the app's GIF picker: the same server answers that host (stubs/hosts, certificate SAN)
// and serves the few small GIFs it holds, by title, in GIPHY's response shape.
package com.norneren.chat.stubs

import org.json.JSONObject

/** Title to GIF: a 1×1 GIF89a of its own colour. */
private val GIFS = listOf("Hello wave" to 0x22AA55, "Thumbs up" to 0x2255AA, "Happy dance" to 0xAA5522)

private fun gif(rgb: Int): ByteArray = byteArrayOf(
    0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
    (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0,
    0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B,
)

val giphyRoutes = mapOf("GET /v1/gifs/search" to open(::searchGifs))

/** GIFs whose title has a word of q; each rendition is the same held file. */
private fun searchGifs(c: Call): Any {
    if (c.query("api_key").isBlank()) throw Fail(401, "No API key found in request.")
    val words = c.needQuery("q").lowercase().split(Regex("\\s+"))
    val hits = GIFS.withIndex().filter { (_, g) -> words.any { it in g.first.lowercase() } }
    return JSONObject().put("data", jsonList(hits.map { (i, g) ->
        val name = "giphy-$i.gif"
        Store.files.getOrPut(name) { StoredFile(gif(g.second), "image/gif") }
        val url = JSONObject().put("url", c.base + UPLOADS + name)
        JSONObject().put("id", "g$i").put("title", g.first)
            .put("images", JSONObject().put("fixed_width_small", url).put("downsized", url).put("original", url))
    }))
}
