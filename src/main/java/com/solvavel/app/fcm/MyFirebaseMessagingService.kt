/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications that open MainActivity,
 * and saves each refreshed token in the app's preferences. onMessageReceived stores the message in
 * mRemoteMessage and hands it to sendNotification. sendNotification builds the notification and
 * registers its channel on Android 8 and later. It then posts the notification straight away, or
 * only after Glide has fetched the attached image. The intent and mRemoteMessage fields are
 * overwritten on every message.
 */
package com.solvavel.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.solvavel.app.MainActivity
import com.solvavel.app.R
import com.solvavel.app.Sharedpreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
  lateinit var intent: Intent;
  lateinit var mRemoteMessage: RemoteMessage

  override fun onNewToken(token: String) {
    // The token is persisted first so it can be read back through Sharedpreferences even if the
    // server step does nothing with it.
    Sharedpreferences.getInstance(this).setLoggedInFcmToken(token)
    sendRegistrationToServer(token)
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    mRemoteMessage = remoteMessage
    sendNotification(remoteMessage)
  }

  private fun handleNow() {}

  private fun sendRegistrationToServer(token: String?) {}

  /**
   * Fires on every call to notificationManager.notify with id 0, so each new message replaces the
   * one already shown rather than stacking. A data-only message, with no notification, posts none.
   */
  private fun sendNotification(messageBody: RemoteMessage) {
    if (messageBody.notification == null) return
    intent = Intent(
      this,
      MainActivity::class.java
    )
    // NEW_TASK together with CLEAR_TASK makes a tap start MainActivity in a fresh task, discarding
    // any of the app's activities already open.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
    // PendingIntent whose extras are replaced each time; Android 12 targets must state a
    // mutability flag.
    val pendingIntent = PendingIntent.getActivity(
      this, 0, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val channelId = getString(R.string.default_notification_channel_id)
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    // BigTextStyle lets a long body expand instead of being cut to one line; it is replaced when
    // an image loads.
    val builder = NotificationCompat.Builder(this, channelId)
      .setColor(ContextCompat.getColor(applicationContext, R.color.white))
      .setContentTitle(messageBody.notification!!.title)
      .setContentText(messageBody.notification!!.body)
      .setAutoCancel(true)
      .setSound(defaultSoundUri)
      .setChannelId(channelId)
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.fun_icon)
      .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody.notification!!.body))
    val notificationManager =
      getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Channels exist only from Android 8.0; re-creating one with the same id on every message does
    // not reset settings the user changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        channelId,
        "Fun88_common",
        NotificationManager.IMPORTANCE_DEFAULT
      )
      notificationManager.createNotificationChannel(channel)
    }


    if (messageBody.notification!!.imageUrl == null) {
      notificationManager.notify(0, builder.build())
    }
    else{
      // The download is asynchronous, so notify runs later in onResourceReady; if loading fails,
      // nothing is posted, because no failure callback is overridden.
      Glide
        .with(this)
        .asBitmap()
        .load(messageBody.notification!!.imageUrl)
        .into(object : CustomTarget<Bitmap>() {
          override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Replacing the style drops the expanded body text, so the expanded view shows the
            // picture instead.
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(resource))
            notificationManager.notify(0, builder.build())
          }

          override fun onLoadCleared(placeholder: Drawable?) {
            // The bitmap is only used for the notification, so there is nothing to release.
          }
        })

    }
  }

  companion object {
    private const val TAG = "MyFirebaseMsgService"
  }
}
