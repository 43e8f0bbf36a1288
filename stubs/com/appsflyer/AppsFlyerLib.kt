// Stand-in for the AppsFlyer SDK, an ad-attribution service that is not rebuilt here: it keeps
// what the app sends it where a test can read it, and gives each install one UID that stays.
package com.appsflyer

import android.app.Activity
import android.content.Context

import kotlin.math.absoluteValue
import kotlin.random.Random

class AppsFlyerLib private constructor() {
    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }

    val events = mutableListOf<Pair<String, Map<String, Any>?>>()
    val additionalData = mutableMapOf<String, Any>()
    var userId: String? = null
    var pushOpens = 0
    var conversionListener: AppsFlyerConversionListener? = null

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        events.add(eventName to eventValues)
    }

    fun setCustomerUserId(id: String) {
        userId = id
    }

    fun setAdditionalData(data: Map<String, Any>) {
        additionalData.putAll(data)
    }

    /**
     * Only counts calls; the SDK reads the push payload from the activity's intent.
     */
    fun sendPushNotificationData(activity: Activity) {
        pushOpens++
    }

    fun registerConversionListener(context: Context, listener: AppsFlyerConversionListener) {
        conversionListener = listener
    }

    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null)
            ?: "${System.currentTimeMillis()}-${Random.nextLong().absoluteValue}"
                .also { prefs.edit().putString("uid", it).apply() }
    }
}
