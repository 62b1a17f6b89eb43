/*
 * Posts notifications on three channels: ordinary messages, urgent full-screen alerts and
 * reminders. Each method gets the NotificationManager and registers its channel before posting, so
 * the channel exists even on the first call. It then builds a BigTextStyle notification, so long
 * text expands, and sets it to clear itself when tapped. Posting again with the same id replaces
 * the earlier notification. Any exception is caught and dropped, so callers never see a failure.
 */
package com.welnozo.note

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Showing notifications.
object Notify {
    /**
     * Channel id used only by show(); the urgent and reminder channels use their literal ids
     * inline.
     */
    private const val CH = "mawnote_info"

    // High-importance notification: heads-up popup with sound, plus a full-screen intent.
    fun showUrgent(c: Context, id: Int, title: String, text: String, open: PendingIntent) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_HIGH is what allows the heads-up popup and sound on this channel.
            nm.createNotificationChannel(NotificationChannel("mawnote_urgent","MawNote ज़रूरी सूचनाएँ", NotificationManager.IMPORTANCE_HIGH))
            // The same PendingIntent serves as both the tap action and the full-screen intent, so
            // both paths open the same screen.
            val n = Notification.Builder(c,"mawnote_urgent")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setFullScreenIntent(open,true)
                .setAutoCancel(true)
                .build()
            nm.notify(id, n)
        } catch (_: Exception) {}
    }

    /**
     * When tap is null, tapping opens MainActivity in a new task.
     */
    fun show(c: Context, id: Int, title: String, text: String, tap: PendingIntent? = null) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CH,"MawNote सूचनाएँ", NotificationManager.IMPORTANCE_DEFAULT))
            // This uses request code 0 with the same MainActivity intent that reminder() uses, so
            // both share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes it rather than
            // creating a second one.
            val pi = tap ?: PendingIntent.getActivity(c,0, Intent(c,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(c,CH)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(id, n)
        } catch (_: Exception) {}
    }

    // Reminders use a HIGH-importance channel so a sound + heads-up banner
    // appears. Tapping it opens the app.
    fun reminder(c: Context, id: Int, title: String, text: String) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This is a separate high-importance channel, so users can silence reminders without
            // silencing ordinary messages.
            nm.createNotificationChannel(NotificationChannel("mawnote_rem","MawNote रिमाइंडर", NotificationManager.IMPORTANCE_HIGH))
            val pi = PendingIntent.getActivity(c,0, Intent(c,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The alarm-clock icon sets reminders apart from the sync icon used by the other two
            // methods.
            val n = Notification.Builder(c,"mawnote_rem")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(id, n)
        } catch (_: Exception) {}
    }
}
