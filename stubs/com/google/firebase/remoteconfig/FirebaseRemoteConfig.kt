// Stand-in for Firebase Remote Config. The Remote Config server is replaced by a JSON object of
// string values read from the URL that the system property "remote.config.url" names (a sample is
// stubs/remote_config.json); defaults come from an XML resource of <entry><key/><value/></entry>.
package com.google.firebase.remoteconfig

import android.app.ActivityThread

import com.google.android.gms.tasks.Task

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

import java.net.URL

class FirebaseRemoteConfig private constructor() {
    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }

    private val defaults = mutableMapOf<String, String>()

    @Volatile
    private var activated = mapOf<String, String>()

    /**
     * Settings are ignored and nothing is returned, where the SDK returns a Task.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    /**
     * Parses at once on the caller's thread, where the SDK returns a Task.
     */
    fun setDefaultsAsync(resourceId: Int) {
        // The application's context, which the real SDK takes from its init provider.
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> defaults[key] = parser.text
                }
            }
        }
    }

    /** Fetches off the main thread; fails when the property is unset or its URL can't be read. */
    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        Thread {
            try {
                val json = JSONObject(URL(System.getProperty("remote.config.url")).readText())
                activated = json.keys().asSequence().associateWith { json.getString(it) }
                // The Boolean result is never set; only success or failure reaches the listeners.
                task.finish(true)
            } catch (e: Exception) {
                task.finish(false)
            }
        }.start()
        return task
    }

    fun getString(key: String): String = activated[key] ?: defaults[key] ?: ""
}
