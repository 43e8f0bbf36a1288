// Stand-in for androidx NotificationCompat: the platform Notification builder and styles.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) : Notification.Builder(context, channelId)

    class BigTextStyle : Notification.BigTextStyle()

    class BigPictureStyle : Notification.BigPictureStyle()
}
