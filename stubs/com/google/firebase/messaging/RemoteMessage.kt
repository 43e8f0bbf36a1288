// Stand-in for Firebase Messaging's RemoteMessage: a message's extras, read under FCM's keys.
package com.google.firebase.messaging

import android.net.Uri
import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    /** Present when the message has any notification field. */
    val notification: Notification? =
        if (bundle.keySet().any { it.startsWith("gcm.notification.") }) Notification(bundle) else null

    class Notification(bundle: Bundle) {
        val title: String? = bundle.getString("gcm.notification.title")
        val body: String? = bundle.getString("gcm.notification.body")
        val imageUrl: Uri? = bundle.getString("gcm.notification.image")?.let { Uri.parse(it) }
    }
}
