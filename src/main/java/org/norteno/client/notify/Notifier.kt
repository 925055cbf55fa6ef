package org.norteno.client.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.norteno.client.MainActivity
import org.norteno.client.R

/** Shows a push event as a notification whose tap opens MainActivity carrying the event's link. */
object Notifier {

    private const val ACTION_OPEN = "org.norteno.client.OPEN_LINK"
    private const val EXTRA_LINK = "link"
    private const val TAG = "push"

    fun show(context: Context, channel: String, id: Long, title: String, text: String, link: String?) {
        val open = Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .putExtra(EXTRA_LINK, link)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val tap = PendingIntent.getActivity(
            context, id.toInt(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        context.getSystemService(NotificationManager::class.java).notify(
            TAG,
            id.toInt(),
            Notification.Builder(context, channel)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build(),
        )
    }

    /** The link a notification's intent carries; null for any other intent. */
    fun linkOf(intent: Intent?): String? =
        intent?.takeIf { it.action == ACTION_OPEN }?.getStringExtra(EXTRA_LINK)
}
