/*
 * Searches the GIPHY web API for GIFs and shows the hits in a three-column grid. GifPickerPanel
 * keeps the query, results, loading flag and message in remembered state; each query change
 * relaunches an effect that calls giphySearch on the IO dispatcher and writes the outcome back.
 * giphySearch does a blocking HTTP request and parses the JSON into GiphyGif values, each holding
 * a preview URL for the grid and a larger URL that a tap sends.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norneren.chat.ui.components.SearchField
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.textMuted
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The id keys the grid cell, preview is drawn in it, and url is what a tap sends; title may be
 * empty.
 */
private data class GiphyGif(val id: String, val title: String, val preview: String, val url: String)

/** GIPHY's public beta key. */
private const val GIPHY_KEY = "dc6zaTOxFJmzC"
/**
 * One client is shared by all searches, and the 20-second call timeout bounds the whole request,
 * after which execute throws.
 */
private val GiphyClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

/** GIPHY search: small previews for the grid, the downsized rendition to send. */
private fun giphySearch(query: String): List<GiphyGif> {
    // The query is UTF-8 URL-encoded so spaces and symbols fit the query string; limit=24 caps one
    // search at eight rows of three.
    val url = "https://api.giphy.com/v1/gifs/search?api_key=$GIPHY_KEY&limit=24&rating=pg-13&q=" + URLEncoder.encode(query, "UTF-8")
    // execute blocks the calling thread, so callers run this off the main thread; use closes the
    // response on every path.
    GiphyClient.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) error("GIF search failed (${r.code})")
        // A missing body becomes an empty string, which JSONObject rejects with an exception; a
        // reply without a data array gives no results.
        val data = JSONObject(r.body?.string().orEmpty()).optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { i ->
            val g = data.optJSONObject(i) ?: return@mapNotNull null
            val images = g.optJSONObject("images") ?: return@mapNotNull null
            // Returns the first named rendition with a non-blank url: with no downsized entry but
            // an original one, original is used.
            fun pick(vararg names: String) = names.firstNotNullOfOrNull { n -> images.optJSONObject(n)?.optString("url")?.takeIf { it.isNotBlank() } }
            val full = pick("downsized", "original") ?: return@mapNotNull null
            // The preview falls back to the send URL when neither small rendition exists; a
            // missing id or title becomes an empty string.
            GiphyGif(g.optString("id"), g.optString("title"), pick("fixed_width_small", "fixed_width") ?: full, full)
        }
    }
}

/** The composer's GIF panel: search GIPHY as the query is typed; a tap reports (url, title). */
@Composable
fun GifPickerPanel(onSelect: (url: String, title: String) -> Unit) {
    var query by remember { mutableStateOf("") }
    var gifs by remember { mutableStateOf(emptyList<GiphyGif>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query) {
        if (query.isBlank()) { gifs = emptyList(); error = null; return@LaunchedEffect }
        // Waits for a pause in typing; a new keystroke cancels this search.
        delay(350)
        loading = true
        // Trimmed so leading or trailing spaces don't change the search; runCatching turns an HTTP
        // error, a timeout or bad JSON into a failed Result rather than a crash.
        val result = withContext(Dispatchers.IO) { runCatching { giphySearch(query.trim()) } }
        gifs = result.getOrDefault(emptyList())
        // A failure shows a generic message with an empty grid, success with zero hits shows "No
        // GIFs found", and any hits clear the message.
        error = result.exceptionOrNull()?.let { "Could not load GIFs" } ?: if (gifs.isEmpty()) "No GIFs found" else null
        loading = false
    }
    Column(Modifier.fillMaxWidth().height(300.dp).padding(horizontal = 8.dp)) {
        SearchField(query, { query = it }, "Search GIPHY")
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Order matters: the spinner hides any message, and a message hides the grid; only an
            // empty state with no message shows the typing hint.
            when {
                loading -> CircularProgressIndicator(color = emerald)
                error != null -> Text(error!!, color = textMuted)
                gifs.isEmpty() -> Text("Type to search GIFs", color = textMuted)
                else -> LazyVerticalGrid(
                    GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(gifs, key = { it.id }) { g ->
                        AsyncImage(
                            model = g.preview, contentDescription = g.title.ifBlank { "GIF" }, contentScale = ContentScale.Crop,
                            modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable { onSelect(g.url, g.title) },
                        )
                    }
                }
            }
        }
    }
}
