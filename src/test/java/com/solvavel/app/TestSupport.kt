package com.solvavel.app

import android.Manifest
import android.os.Looper

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.File

/** Runs the main looper until [done] holds or [timeoutMs] passes, for work that ends on other threads. */
fun idleMainUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    // Wall clock, not looper time, because the awaited work runs on real threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idles on every pass so that callbacks posted from other threads run.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        // A short sleep lets the background thread move on between idles.
        Thread.sleep(10)
    }
}

/** Points the remote config stand-in at a JSON file of these values, or at no file when null. */
fun serveRemoteConfig(values: Map<String, String>?) {
    val file = File.createTempFile("remote_config", ".json")
    // A deleted file leaves a URL that can't be read, so the fetch fails.
    if (values == null) file.delete() else file.writeText(JSONObject(values).toString())
    System.setProperty("remote.config.url", file.toURI().toString())
}

const val START_PAGE = "https://example.com/start"

/** Starts MainActivity as the app does, with this remote config (none when null). */
fun start(config: Map<String, String>?): ActivityController<MainActivity> {
    serveRemoteConfig(config)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Starts MainActivity, notifications allowed, and waits until the fetch has loaded weblink. */
fun startLoaded(config: Map<String, String> = mapOf("weblink" to START_PAGE)): MainActivity {
    // Granted first so the start makes no permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val activity = start(config).get()
    assertTrue(idleMainUntil { shadowOf(activity.webView).lastLoadedUrl != null })
    return activity
}
