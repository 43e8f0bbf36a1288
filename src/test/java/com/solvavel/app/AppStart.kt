package com.solvavel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

/**
 * The app's start (see README): runs it in Robolectric as a device would, from the launcher
 * activity through the splash to the main screen, and prints what the main screen shows. The plain
 * test run leaves it out; it runs with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Builds whatever activity class the intent names, so the run follows the manifest's launcher
     * and the splash's next activity instead of naming them.
     */
    private fun launch(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
    ).setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Three seconds of looper time let the splash's delayed hand-over run; it starts nothing
        // before then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val main = launch(shadowOf(splash).nextStartedActivity) as MainActivity
        // The page loads only after the remote config fetch ends on another thread, hence the
        // wait.
        idleMainUntil { shadowOf(main.webView).lastLoadedUrl != null }

        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        println("Page loaded: ${shadowOf(main.webView).lastLoadedUrl}")
        println("Update prompt: ${if (prompt == null) "none" else shadowOf(prompt).message}")
        println("Spinner: ${if (main.progressBar.visibility == View.VISIBLE) "shown" else "hidden"}")
    }
}
