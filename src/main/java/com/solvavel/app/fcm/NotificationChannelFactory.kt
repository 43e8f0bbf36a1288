/*
 * Holds one factory that builds a NotificationChannel from an id, a display name and an
 * importance; constructing one needs API 26 or later.
 */
package com.solvavel.app.fcm

import android.app.NotificationChannel

// ktlint-disable filename
internal object NotificationChannelFactory {
    // Wraps the API 26 NotificationChannel constructor
    fun newNotificationChannel(

        id: String,


        name: CharSequence,


        importance: Int
    ): NotificationChannel = NotificationChannel(id, name, importance)

    fun touch() {}
}
