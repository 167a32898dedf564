package com.norneren.chat

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts from the merged manifest, and the resource table (the app's and the libraries') loads through the ids R.java gives. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appAndLibraryResourcesResolve() {
        val ctx = ApplicationProvider.getApplicationContext<NorneRenChatApplication>()
        assertEquals(false, ctx.session.signedIn())
        assertEquals("com.norneren.chat", ctx.packageName)
        assertEquals("Retry", ctx.getString(R.string.retry))
        assertEquals(0xFF14B8A6.toInt(), ctx.getColor(R.color.norneren_teal))
        assertEquals("Search", ctx.getString(androidx.compose.material3.R.string.m3c_search_bar_search))
    }
}
