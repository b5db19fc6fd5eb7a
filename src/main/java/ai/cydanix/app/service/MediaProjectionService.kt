/*
 * Starts as a foreground service with a minimal-importance notification, typed as media projection
 * on Android Q and later, and does nothing else; binding is not supported.
 */
package ai.cydanix.app.service

import ai.cydanix.app.R
import ai.cydanix.app.util.Logger
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class MediaProjectionService : Service() {

    override fun onCreate() {
        Logger.log("MediaProjectionService onCreate")

        // Uses the same channel id as KioskService, so both notifications land in one channel;
        // creating a channel that already exists updates its name to this one.
        val channelId = "fugo"
        val manager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            "Screen Recorder",
            NotificationManager.IMPORTANCE_MIN)
        manager.createNotificationChannel(channel)
        val builder = Notification.Builder(this, channelId)

        builder
            .setSmallIcon(R.drawable.ic_service)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Screen Recorder")
            .setAutoCancel(true)

        val notification = builder.build()

        // From Android Q the foreground service type must be given, and it has to match the type
        // declared for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(2, notification)
        }

        Logger.log("MediaProjectionService started")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
