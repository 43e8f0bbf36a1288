package com.solvavel.app.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.solvavel.app.MainActivity
import com.solvavel.app.R
import com.solvavel.app.idleMainUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /** Starts the service that the manifest registers for messaging events, as the host does. */
    private fun deliver(intent: Intent) {
        // Resolved through the manifest, so the test reaches whichever service is registered for
        // MESSAGING_EVENT, as the host would.
        val registered = app.packageManager.resolveService(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        )!!.serviceInfo.name
        intent.setClassName(app, registered)
        Robolectric.buildService(Class.forName(registered).asSubclass(Service::class.java), intent)
            .create().startCommand(0, 1)
    }

    /**
     * A null image still adds the key with a null value, so the message has a notification but no
     * image URL.
     */
    private fun message(image: String? = null) = Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("gcm.notification.title", "Offer")
        .putExtra("gcm.notification.body", "Today only")
        .putExtra("gcm.notification.image", image)

    @Test
    fun aNewTokenIsKept() {
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"))

        // Read under the names Sharedpreferences uses, app_prefs and fcm_token.
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("fcm_token", null))
    }

    @Test
    fun aMessagePostsANotificationWhoseTapOpensMainActivity() {
        deliver(message())

        // single() fails if the message posted none or more than one.
        val posted = shadowOf(notifications).allNotifications.single()
        val channel = app.getString(R.string.default_notification_channel_id)
        assertEquals(channel, posted.channelId)
        assertNotNull(notifications.getNotificationChannel(channel))
        assertEquals(R.drawable.fun_icon, posted.smallIcon.resId)
        assertEquals("Offer", posted.extras.getString(Notification.EXTRA_TITLE))
        // The body is shown in big-text style, so it is read from EXTRA_BIG_TEXT.
        assertEquals("Today only", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // Sending the content intent must start MainActivity.
        posted.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDataOnlyMessagePostsNothing() {
        // No gcm.notification key means no notification field, so nothing is posted.
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("offer", "7"))

        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun anImageShowsInBigPictureStyleOnceReadAndAnUnreadableOnePostsNothing() {
        // A relative path, resolved against the working directory of the test run.
        deliver(message(File("src/main/res/drawable/fun_icon.png").toURI().toString()))
        // The image is read on another thread, so the notification appears only once the bitmap is
        // posted back.
        assertTrue(idleMainUntil { shadowOf(notifications).allNotifications.isNotEmpty() })
        @Suppress("DEPRECATION")
        val picture = shadowOf(notifications).allNotifications.single().extras
            .getParcelable<android.graphics.Bitmap>(Notification.EXTRA_PICTURE)
        // The decoded width matches the icon file, showing the picture came from it.
        assertEquals(48, picture!!.width)

        notifications.cancelAll()
        deliver(message("file:/no/such/image.png"))
        // An unreadable image hands on nothing, so no notification follows, not even one without a
        // picture.
        assertFalse(idleMainUntil(300) { shadowOf(notifications).allNotifications.isNotEmpty() })
    }
}
