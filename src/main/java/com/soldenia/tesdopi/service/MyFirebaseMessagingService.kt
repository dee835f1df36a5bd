/*
 * Shows a status-bar notification for each incoming push message that has a notification part;
 * messages without one are ignored. For each message it registers the general channel, reads "id"
 * and "path" from the data map, builds a tap action that opens the notification list with the
 * detail screen on top, and posts the notification.
 */
package com.soldenia.tesdopi.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.notification.Channel
import com.soldenia.tesdopi.component.notification.ChannelList
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.notification.NotificationDetailActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService: FirebaseMessagingService() {
    val TAG = "FMessagingService"

    /**
     * Left empty: a refreshed token is not stored from here, while checkAndUpdateUserToken in the
     * repository keeps the stored token current.
     */
    override fun onNewToken(token: String) {}

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.notification?.let { notification ->
            Log.d(TAG, "Message Notification Body: ${notification.body}")
            // create and register a channel
            val generalChannel = ChannelList.generalChannel
            createNotificationChannel(generalChannel)
            // get data
            val notificationId = if (remoteMessage.data.isEmpty()) "" else remoteMessage.data["id"] ?: ""
            val notificationPath = if (remoteMessage.data.isEmpty()) "" else remoteMessage.data["path"] ?: ""
            Log.d(TAG, "notificationId   : $notificationId")
            Log.d(TAG, "notificationPath : $notificationPath")
            // generate pending intent
            val pendingIntent = generatePendingIntent(notificationPath)
            // generate notification in status bar
            val notificationCompat = generateNotification(notification, generalChannel.id, pendingIntent)
            // create notification
            val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
            // The id comes from the current time cut to an Int, so separate messages show as
            // separate notifications instead of replacing one another.
            notificationManagerCompat.notify(System.currentTimeMillis().toInt(), notificationCompat)
        }
    }

    /**
     * Channels exist only from Android 8 on; creating a channel that already exists with the same
     * values does nothing, so running this on every message is harmless.
     */
    private fun createNotificationChannel(channelData: Channel) {
        // create channel for android 8 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setup
            val channel = NotificationChannel(channelData.id, channelData.name, channelData.importance)
            channel.description = channelData.description
            // register to system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun generateNotification(notification: RemoteMessage.Notification, channelId: String, pendingIntent: PendingIntent): Notification {
        // set content
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(ContextCompat.getColor(baseContext, R.color.rose))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(notification.title)
                .bigText(notification.body ?: ""))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    }

    /**
     * getActivities starts the list and then the detail screen, so Back from the detail lands on
     * the list. The request code is the path's hash with FLAG_UPDATE_CURRENT, so messages with the
     * same path share one PendingIntent whose extras are replaced by the newest.
     */
    private fun generatePendingIntent(notificationPath: String): PendingIntent {
        // get intents
        val intentNotificationList = Intent(this, NotificationActivity::class.java)
        intentNotificationList.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val intentNotificationContainer = Intent(this, NotificationDetailActivity::class.java)
        intentNotificationContainer.putExtra("NOTIFICATION_PATH", notificationPath)

        // return pending intent
        return PendingIntent.getActivities(
            this,
            notificationPath.hashCode(),
            arrayOf(intentNotificationList, intentNotificationContainer),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
