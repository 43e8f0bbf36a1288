// Stand-in for Firebase Messaging's service. The host delivers by starting it: an intent with the
// action NEW_TOKEN carries a new token in extra "token"; any other carries a message, its fields
// as extras under FCM's keys (see RemoteMessage).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Calls back on the caller's thread, where Firebase uses a worker thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_NEW_TOKEN) {
            onNewToken(intent.getStringExtra("token")!!)
        } else {
            onMessageReceived(RemoteMessage(intent?.extras ?: Bundle()))
        }
        return START_NOT_STICKY
    }
}
