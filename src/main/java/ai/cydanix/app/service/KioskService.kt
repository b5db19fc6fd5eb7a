/*
 * Runs as a foreground service that checks every two seconds whether the player is on screen and
 * relaunches MainActivity when it is not. onCreate posts the required notification, initializes
 * Firebase and starts a single-thread schedule, and onDestroy stops that schedule. START_STICKY
 * asks the system to recreate the service after it is killed, and recreating it starts the
 * schedule again.
 */
package ai.cydanix.app.service

import ai.cydanix.app.R
import ai.cydanix.app.ui.MainActivity
import ai.cydanix.app.util.Config
import ai.cydanix.app.util.Logger
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.firebase.Firebase
import com.google.firebase.initialize
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class KioskService : Service() {

    /**
     * A single thread means checks never overlap; the executor is shut down in onDestroy.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    override fun onDestroy() {
        Logger.log("Stopping service 'KioskService'")
        stopForeground(true) // hide notification
        // shutdownNow cancels the schedule and interrupts a running check, so no relaunch happens
        // after the service is gone.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()

        prepareForeground()
        Firebase.initialize(this)

        Logger.log("Create service 'KioskService'")

        // With a fixed delay, each check starts two seconds after the previous one ends, and the
        // first check runs immediately.
        executor.scheduleWithFixedDelay({
            handleKioskMode()
        }, 0, 2, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)

        Logger.log("onStartCommand $intent $flags $startId $result", false)

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun prepareForeground() {
        val builder: NotificationCompat.Builder

        // Notification channels exist only from Android O; on older versions the empty channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "fugo"
            val manager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                channelId,
                getString(R.string.service_name),
                NotificationManager.IMPORTANCE_MIN)
            manager.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(this, channelId)
        } else {
            builder = NotificationCompat.Builder(this, "")
        }

        builder
            .setSmallIcon(R.drawable.ic_service)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_name))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        // Id 1 keeps this notification apart from the media projection service's id 2; a
        // foreground start also needs a nonzero id.
        startForeground(1, builder.build())
    }

    private fun handleKioskMode() {
        // Returns only when kiosk mode is off and the app is not running; for example, with kiosk
        // mode off but the app running, the app is still restored.
        if (!Config.isKioskMode(this)) {
            if (!Config.isAppRunning(this)) {
                return
            }
        }

        restoreApp()
    }

    private fun restoreApp() {
        Logger.log("restoreApp", false)

        if (!isAppForeground()) {
            Logger.log("starting app")

            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK is needed because a Service has no task to start an activity into.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    @Suppress("DEPRECATION")
    private fun isAppForeground(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses
        val iterator = processes.iterator()
        while (iterator.hasNext()) {
            val info = iterator.next()
            // Returns true for the first foreground process whose package list contains the player
            // package name; processes that are not in the foreground are skipped.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // app process is running on device, and in the foreground.
                if (info.pkgList.any { name ->
                    name == "ai.cydanix.player"
                }) {
                    return true
                }
            }
        }

        return false
    }
}
