package com.solvavel.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own preferences; keeps the FCM token that MyFirebaseMessagingService receives.
 */
class Sharedpreferences private constructor(context: Context) {
    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_FCM_TOKEN = "fcm_token"

        /**
         * Each call builds a new wrapper, but getSharedPreferences hands back the same file per
         * name, so state is shared.
         */
        fun getInstance(context: Context): Sharedpreferences = Sharedpreferences(context)
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setLoggedInFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
    }
}
