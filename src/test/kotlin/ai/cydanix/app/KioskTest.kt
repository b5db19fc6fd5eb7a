/*
 * Checks the kiosk behaviour: waking the screen when it turns off, restarting the activity when it
 * is left, swallowing back presses, the foreground kiosk service, the boot receiver toggle, the
 * watchdog heartbeat, restarts under memory pressure, and stopping services on leaving. Tests
 * often drain the recorded started activities or stopped services before acting, so later
 * assertions see only what that action caused.
 */
package ai.cydanix.app

import ai.cydanix.app.receiver.BootReceiver
import ai.cydanix.app.service.KioskService
import ai.cydanix.app.service.MediaProjectionService
import ai.cydanix.app.ui.MainActivity
import ai.cydanix.app.util.Config
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.jakewharton.processphoenix.PhoenixActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    private val app = RuntimeEnvironment.getApplication() as FugoApp
    private val shadowApp = shadowOf(app)

    /**
     * generateSequence stops at the first null, so this takes and removes every started activity
     * recorded so far; calling it and ignoring the list clears the record.
     */
    private fun startedClasses(): List<String?> =
        generateSequence { shadowApp.nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Drains the stopped-service record the same way.
     */
    private fun stoppedClasses(): List<String?> =
        generateSequence { shadowApp.nextStoppedService }.map { it.component?.className }.toList()

    /**
     * A back press that goes through opens the home chooser in the launcher build and finishes the
     * activity in the other build.
     */
    private fun backWentThrough(activity: MainActivity) =
        if (BuildConfig.LAUNCHER) shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER else activity.isFinishing

    @Test
    fun screenOffWakesTheScreenInKioskModeOnly() {
        // With kiosk mode off, a screen-off broadcast must take no wake lock.
        launch().setKiosk(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowPowerManager.getLatestWakeLock())

        Config.setKioskMode(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        val lock = ShadowPowerManager.getLatestWakeLock()
        // In kiosk mode the receiver acquires the app's own wake lock exactly once, and it is no
        // longer held once the looper is idle.
        assertTrue(lock === app.wakeLock)
        assertEquals(1, shadowOf(lock).timesHeld)
        assertFalse(lock.isHeld)
    }

    @Test
    fun kioskModeStartsTheActivityAgainWhenLeftAndSwallowsBackPresses() {
        val controller = start()
        val activity = controller.get()
        activity.setKiosk(true)
        // Three back presses in kiosk mode do nothing; the fourth goes through.
        repeat(3) { activity.onBackPressed() }
        assertFalse(backWentThrough(activity))
        activity.onBackPressed()
        assertTrue(backWentThrough(activity))
        // Clears the finishing flag and stop records left by the fourth press, so the stop below
        // is judged on its own.
        shadowOf(activity).resetIsFinishing()
        stoppedClasses()

        startedClasses()
        // Stopping a kiosk-mode activity finishes it and starts exactly one new MainActivity, and
        // destroying it must not stop KioskService.
        controller.pause().stop()
        assertTrue(activity.isFinishing)
        assertEquals(listOf(MainActivity::class.java.name), startedClasses())
        controller.destroy()
        assertFalse(KioskService::class.java.name in stoppedClasses())
    }

    @Test
    fun backOutsideKioskLeavesOrOpensTheHomeChooser() {
        val activity = launch()
        startedClasses()
        stoppedClasses()
        // Outside kiosk mode one press suffices: the launcher build opens a chooser wrapping a
        // home intent and stays open, other builds finish and stop only KioskService.
        activity.onBackPressed()
        if (BuildConfig.LAUNCHER) {
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val home = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
            assertFalse(activity.isFinishing)
        } else {
            assertTrue(activity.isFinishing)
            assertEquals(listOf(KioskService::class.java.name), stoppedClasses())
        }
    }

    @Test
    fun kioskServiceRunsInTheForegroundAndRestoresTheApp() {
        // The running flag is set and the process is reported at foreground-service importance,
        // not in front, before the service is created.
        Config.setAppRunning(app, true)
        // the app's process runs for its service, not in front
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            pkgList = arrayOf(app.packageName)
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }))
        val controller = Robolectric.buildService(KioskService::class.java).create()
        val service = controller.get()
        try {
            // Creating the service must post a foreground notification with the app name as title,
            // the service name as text and the service icon, on the channel fugo.
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals(app.getString(R.string.app_name), notification.extras.getString("android.title"))
            assertEquals(app.getString(R.string.service_name), notification.extras.getString("android.text"))
            assertEquals(R.drawable.ic_service, notification.smallIcon.resId)
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("fugo"))
            assertEquals(Service.START_STICKY, service.onStartCommand(Intent(), 0, 1))

            // Within five seconds the service must start MainActivity, in a new task since a
            // service has none.
            assertTrue(runUntil(5) { shadowApp.peekNextStartedActivity() != null })
            val restore = shadowApp.nextStartedActivity
            assertEquals(MainActivity::class.java.name, restore.component?.className)
            assertTrue(restore.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun autostartTogglesTheBootReceiverWhichStartsTheApp() {
        val activity = launch()
        val receiver = ComponentName(app, BootReceiver::class.java)
        // Turning autostart off disables BootReceiver; turning it on enables it again and opens
        // the overlay-permission settings screen.
        activity.setAutostart(false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
        startedClasses()
        activity.setAutostart(true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowApp.nextStartedActivity.action)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(MainActivity::class.java.name), startedClasses())
    }

    @Test
    fun watchdogAndRestarts() {
        val controller = start()
        val activity = controller.get()
        startedClasses()
        // The larger heartbeat replaces the short one, so nothing restarts within a second; a
        // later short one lets the watchdog finish the activity and start MainActivity again
        // within five seconds.
        activity.heartbeat("50")
        activity.heartbeat("60000") // a heartbeat in time puts the restart off
        assertFalse(runUntil(1) { activity.isFinishing })
        activity.heartbeat("50")
        assertTrue(runUntil(5) { activity.isFinishing })
        assertEquals(listOf(MainActivity::class.java.name), startedClasses())
        controller.pause().stop().destroy()
        assertTrue(Config.isAppRunning(app)) // a restart keeps the app running and its service
        assertFalse(KioskService::class.java.name in stoppedClasses())

        val again = launch()
        startedClasses()
        // Of these four calls exactly two restart the process through PhoenixActivity; the
        // critical trim level below adds one more.
        again.hardRestart()
        again.onLowMemory()
        again.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        @Suppress("DEPRECATION")
        again.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertEquals(listOf(PhoenixActivity::class.java.name, PhoenixActivity::class.java.name), startedClasses())
        @Suppress("DEPRECATION")
        again.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals(listOf(PhoenixActivity::class.java.name), startedClasses())
    }

    @Test
    fun leavingTheAppStopsItsServices() {
        val controller = start()
        stoppedClasses()
        controller.pause().stop().destroy()
        // Leaving the app stops MediaProjectionService, then KioskService, and clears the running
        // flag.
        assertEquals(listOf(MediaProjectionService::class.java.name, KioskService::class.java.name), stoppedClasses())
        assertFalse(Config.isAppRunning(app))
    }
}
