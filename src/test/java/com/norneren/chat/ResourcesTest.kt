package com.norneren.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The merged manifest and the resource table (the app's and the libraries') load through the ids R.java gives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun appAndLibraryResourcesResolve() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("com.norneren.chat", ctx.packageName)
        assertEquals("Retry", ctx.getString(R.string.retry))
        assertEquals(0xFF14B8A6.toInt(), ctx.getColor(R.color.norneren_teal))
        assertEquals("Search", ctx.getString(androidx.compose.material3.R.string.m3c_search_bar_search))
    }
}
