/*
 * Turns a broadcast into a notification showing the intent's "text" extra. Tapping it opens
 * MainActivity with the "contact" extra, behind MainActivity's parent stack. On Android O and
 * later the "tapp" channel is created before the notification is built. Because the notification
 * id is always 0, each new alarm replaces the one before.
 */
package com.lorvetor.tappandroid.Helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.lorvetor.tappandroid.MainActivity
import com.lorvetor.tappandroid.R

class AlarmReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context or intent nothing can be built, so the broadcast is ignored.
        if (context == null || intent == null) {
            return
        }

        // Prepare the intent for the new view
        val text = intent.getStringExtra("text")
        val contact = intent.getStringExtra("contact")

        val newContactIntent = Intent(context, MainActivity::class.java)
        // Reuses a MainActivity already on top of the stack and clears any activities above it,
        // rather than stacking a new copy.
        newContactIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        newContactIntent.putExtra("contact", contact)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(newContactIntent)
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
        // its contact extra with the latest one.
        val newContactPendingIntent = stackBuilder.getPendingIntent(999, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder: NotificationCompat.Builder

        // Get the notification manager to register
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as is, so running this on every
            // broadcast changes nothing after the first.
            val channel = NotificationChannel("tapp", "Tapp", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        builder = NotificationCompat.Builder(context, "tapp")
        builder
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSmallIcon(R.drawable.appicon_1)
            .setTicker("Tapp")
            .setContentTitle("Connect with Tapp")
            .setContentText(text)
            .setContentIntent(newContactPendingIntent)
            .setChannelId("tapp")

        val newNotification = builder.build()
        notificationManager.notify(0, newNotification)
    }
}
