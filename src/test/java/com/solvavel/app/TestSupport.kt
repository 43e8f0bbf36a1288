package com.solvavel.app

import android.os.Looper

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

import java.io.File

/** Runs the main looper until [done] holds or [timeoutMs] passes, for work that ends on other threads. */
fun idleMainUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
}

/** Points the remote config stand-in at a JSON file of these values, or at no file when null. */
fun serveRemoteConfig(values: Map<String, String>?) {
    val file = File.createTempFile("remote_config", ".json")
    if (values == null) file.delete() else file.writeText(JSONObject(values).toString())
    System.setProperty("remote.config.url", file.toURI().toString())
}
