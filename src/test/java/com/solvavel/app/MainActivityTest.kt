package com.solvavel.app

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(config: Map<String, String>?): MainActivity {
        serveRemoteConfig(config)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun loadsTheRemoteWeblinkAndShowsTheSpinnerUntilProgress100() {
        val activity = start(mapOf("weblink" to "https://example.com/start"))
        val webView = shadowOf(activity.webView)

        assertTrue(idleMainUntil { webView.lastLoadedUrl != null })
        assertEquals("https://example.com/start", webView.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        webView.webChromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun aFailedFetchLoadsNothingAndKeepsTheSpinner() {
        val activity = start(null)

        assertFalse(idleMainUntil(300) { shadowOf(activity.webView).lastLoadedUrl != null })
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
    }
}
