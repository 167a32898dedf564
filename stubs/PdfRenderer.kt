// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page: native
// pdfium on a device, absent under Robolectric), applied to every test run by robolectric.properties.
// It reads the page count and each page's size (its /MediaBox, else the document's, in points) from
// the file and paints blank pages, so the app's PDF preview runs as written.
package com.norneren.chat.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    /** Width and height of each page, in points. */
    var pages = emptyList<Pair<Int, Int>>()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val document = mediaBox(text) ?: (612 to 792)
        pages = text.split("endobj").filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it) }.map { mediaBox(it) ?: document }
    }

    private fun mediaBox(text: String) = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""").find(text)
        ?.groupValues?.drop(1)?.map { it.toFloat() }?.let { (x0, y0, x1, y1) -> (x1 - x0).toInt() to (y1 - y0).toInt() }

    @Implementation fun getPageCount() = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var size = 0 to 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<ShadowPdfRenderer>(renderer).pages[index]
    }

    @Implementation fun getWidth() = size.first

    @Implementation fun getHeight() = size.second

    /** A blank page: the bitmap painted white. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = destination.eraseColor(Color.WHITE)

    @Implementation fun close() {}
}
