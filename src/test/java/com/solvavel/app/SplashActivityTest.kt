package com.solvavel.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun handsOverToMainActivityAfterThreeSecondsWithTheDeepLink() {
        val link = Uri.parse("https://example.com/promo?code=7")
        // Taken before setup, so the wait below ends 1 ms short of three seconds after the splash
        // was created.
        val created = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(
            SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)
        ).setup().get()

        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // One more second takes the clock past three seconds, by which time the hand-over has run.
        mainLooper.idleFor(Duration.ofSeconds(1))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(link, next.data)
        // The deep link goes both as the intent data and as the deep_link_data extra.
        assertEquals(link.toString(), next.getStringExtra("deep_link_data"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(splash.isFinishing)
    }
}
