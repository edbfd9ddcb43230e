package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.apex.vpn.ApexApplication
import com.apex.vpn.MainActivity

/** The "permission needed again" notification; tapping it opens the app. */
object ReauthNotifier {
    const val ID = 8601

    fun show(title: String, body: String) {
        val ctx = ApexApplication.appContext()
        val open = PendingIntent.getActivity(
            ctx, ID, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = ctx.notificationBuilder().setContentTitle(title).setContentText(body)
            .setContentIntent(open).setAutoCancel(true).build()
        ctx.getSystemService(NotificationManager::class.java)!!.notify(ID, notification)
    }
}

/** A notification builder on the app's one channel, which ApexApplication creates. */
fun Context.notificationBuilder(): Notification.Builder =
    Notification.Builder(this, NOTIFICATION_CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)

const val NOTIFICATION_CHANNEL = "vpn"
