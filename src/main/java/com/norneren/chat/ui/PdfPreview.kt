/*
 * Turns PDF files into page bitmaps and shows them either as a tappable thumbnail or as a
 * full-screen viewer that shows one page at a time. `loadPdfBitmaps` takes a local path, or a URL
 * it first downloads into the app cache, and hands the file to `renderPdfPages`, which draws up to
 * 12 pages onto white bitmaps. Any failure there becomes an empty list. `PdfPageThumb` keeps only
 * the first bitmap. `PdfPreviewScreen` keeps all of them plus a loading flag and a page index, and
 * its state is keyed by `cacheId`, so showing another document starts again from a loading state
 * at page 0.
 */
package com.norneren.chat.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matching ignores case, and null counts as an empty string, which gives false. A name such as
 * "Report.PDF" matches, and so does any string that contains the MIME type "application/pdf".
 */
fun isPdfName(name: String?): Boolean {
    val n = (name ?: "").lowercase()
    return n.endsWith(".pdf") || n.contains("application/pdf")
}

private fun renderPdfPages(file: File, maxPages: Int = 12): List<Bitmap> {
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // If the renderer cannot be built, the descriptor is closed here before the exception is
    // rethrown, because the finally block below has not been entered yet.
    val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
    // The capacity is the number of pages that will actually be rendered, which is at most
    // `maxPages`, so later pages of longer documents are silently dropped.
    val out = ArrayList<Bitmap>(minOf(renderer.pageCount, maxPages))
    try {
        val n = minOf(renderer.pageCount, maxPages)
        for (i in 0 until n) {
            val page = renderer.openPage(i)
            // Pages are scaled to 1.4 times their size and then clamped. For a 612 by 792 page, w
            // = 856, and h = 792 × 856 / 612 = 1107, so neither clamp applies.
            val w = (page.width * 1.4f).toInt().coerceIn(240, 1400)
            val h = (page.height * (w.toFloat() / page.width)).toInt().coerceIn(240, 2000)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The bitmap is filled with white first so that areas the page leaves undrawn show
            // white rather than transparent.
            bmp.eraseColor(0xFFFFFFFF.toInt())
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Each page is closed before the next one is opened, because `PdfRenderer` allows only
            // one open page at a time.
            page.close()
            out.add(bmp)
        }
    } finally {
        // Both the renderer and the descriptor are closed even when a page fails; the exception
        // still propagates to `loadPdfBitmaps`.
        renderer.close()
        pfd.close()
    }
    return out
}

suspend fun loadPdfBitmaps(ctx: Context, pathOrUrl: String, cacheId: String): List<Bitmap> =
    withContext(Dispatchers.IO) {
        // Download, rename and render errors are all caught here and turned into an empty list, so
        // callers cannot tell a failure apart from a document with no pages.
        runCatching {
            // Any string that starts with "http", including "https", is treated as a URL;
            // everything else is treated as a file path.
            val file = if (pathOrUrl.startsWith("http")) {
                // The cache file name depends only on cacheId, so calls with the same id share one
                // cached file.
                val cache = File(ctx.cacheDir, "pdf-$cacheId.pdf")
                // A cached file is reused unless it is missing or shorter than 64 bytes, in which
                // case it is downloaded again, into its own temporary file that becomes the cache
                // file only once complete, so no partial download is ever cached.
                if (!cache.exists() || cache.length() < 64) {
                    val part = File.createTempFile("pdf-$cacheId", ".part", ctx.cacheDir)
                    try {
                        URL(pathOrUrl).openStream().use { inp ->
                            part.outputStream().use { outp -> inp.copyTo(outp) }
                        }
                        // The finally block deletes the temporary file, which removes the leftover
                        // when the download or the rename does not complete.
                        part.renameTo(cache)
                    } finally { part.delete() }
                }
                cache
            } else File(pathOrUrl)
            // A missing local file gives an empty list without throwing.
            if (!file.exists()) emptyList() else renderPdfPages(file)
        }.getOrElse { emptyList() }
    }

@Composable
fun PdfPageThumb(
    pathOrUrl: String,
    cacheId: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // The bitmap state is keyed by `cacheId`, so a new id clears the old bitmap and the "PDF"
    // placeholder shows until loading finishes.
    val first = remember(cacheId) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when either key changes. It renders up to 12 pages but keeps only the
    // first one.
    LaunchedEffect(cacheId, pathOrUrl) {
        val pages = loadPdfBitmaps(ctx, pathOrUrl, cacheId)
        first.value = pages.firstOrNull()
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val bmp = first.value
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "PDF",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text("PDF", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun PdfPreviewScreen(
    title: String,
    pathOrUrl: String,
    cacheId: String,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Pages, the loading flag and the page index are all keyed by `cacheId`, so switching
    // documents resets the viewer to loading at page 0.
    val pages = remember(cacheId) { mutableStateOf<List<Bitmap>>(emptyList()) }
    val loading = remember(cacheId) { mutableStateOf(true) }
    val page = remember(cacheId) { mutableIntStateOf(0) }
    // The system back gesture closes the viewer the same way the on-screen back button does.
    BackHandler(onBack = onClose)

    LaunchedEffect(cacheId, pathOrUrl) {
        loading.value = true
        // `loadPdfBitmaps` catches its own errors and returns an empty list, so the loading flag
        // is still cleared after a failure.
        pages.value = loadPdfBitmaps(ctx, pathOrUrl, cacheId)
        loading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.ChevronLeft, contentDescription = "Back") }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title.ifBlank { "Document" },
                    color = OnSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The "current / total" counter is hidden while loading and when no pages were
                // produced.
                if (pages.value.isNotEmpty()) {
                    Text("${page.intValue + 1} / ${pages.value.size}", color = TextMuted, fontSize = 12.sp)
                }
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Loading is checked first so that the empty list present during loading shows the
            // spinner, not the error text.
            when {
                loading.value -> CircularProgressIndicator(color = Emerald)
                pages.value.isEmpty() -> Text("Could not open PDF", color = TextMuted)
                else -> {
                    // `getOrNull` means an out-of-range index shows nothing instead of throwing.
                    val bmp = pages.value.getOrNull(page.intValue)
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "Page ${page.intValue + 1}",
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .horizontalScroll(rememberScrollState())
                                .padding(8.dp)
                        )
                    }
                }
            }
        }
        // The navigation row appears only when there is more than one page.
        if (pages.value.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Prev",
                    modifier = Modifier
                        .clickable(enabled = page.intValue > 0) { page.intValue -= 1 }
                        .padding(8.dp),
                    color = if (page.intValue > 0) Emerald else TextMuted
                )
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text("Page ${page.intValue + 1}", color = OnSurface, fontSize = 13.sp)
                }
                Text(
                    "Next",
                    modifier = Modifier
                        .clickable(enabled = page.intValue < pages.value.lastIndex) {
                            // This cannot run on the last page because the clickable is disabled
                            // there. With 3 pages, Next stops working at index 2, where the label
                            // shows "Page 3".
                            page.intValue += 1
                        }
                        .padding(8.dp),
                    color = if (page.intValue < pages.value.lastIndex) Emerald else TextMuted
                )
            }
        }
    }
}
