/*
 * Covers the device facts the activity reports to the page and how ids and log lines reach
 * Crashlytics and Sentry. Reports come back as JSON text or plain values and are checked against
 * memory, disk, settings and build values arranged on the Robolectric shadows.
 */
package ai.cydanix.app

import ai.cydanix.app.util.Logger
import android.app.ActivityManager
import android.os.Build
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.SentryId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ReportTest {

    private val activity = launch()
    private val crashlytics = FirebaseCrashlytics.getInstance()

    @Test
    fun deviceReport() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 1000; availMem = 400 }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // Used memory is total minus available: 1000 - 400 = 600.
        assertEquals(600, JSONObject(activity.getMemory()!!).getLong("used"))
        val disk = JSONObject(activity.getDisk()!!)
        // Disk figures come from the cache directory's volume, with used between 0 and the total.
        assertEquals(activity.cacheDir.totalSpace, disk.getLong("total"))
        assertTrue(disk.getLong("used") in 0..disk.getLong("total"))
        activity.webView.right = 300 // the host gives its WebView no size of its own
        activity.webView.bottom = 200
        assertEquals(300, JSONObject(activity.getViewSize()).getInt("width"))
        assertEquals(0, activity.getCPU())
        // These match the build's version code and name, so they change with every app version.
        assertEquals(61, activity.getAPKVersionCode())
        assertEquals("2.26", activity.getAPKVersion())
        assertEquals(Build.MODEL, activity.getDeviceModel())
        assertEquals(Build.VERSION.RELEASE, activity.getAndroidVersion())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", activity.getUniqFugoId())

        assertFalse(activity.canDrawOverlays())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(activity.canDrawOverlays())

        // Neither the unset state nor an attentive_timeout of -1 counts as energy saving; a
        // sleep_timeout of 60000 does.
        assertFalse(activity.isEnergySaverEnabled())
        Settings.Secure.putInt(activity.contentResolver, "attentive_timeout", -1)
        assertFalse(activity.isEnergySaverEnabled())
        Settings.Secure.putInt(activity.contentResolver, "sleep_timeout", 60000)
        assertTrue(activity.isEnergySaverEnabled())
    }

    @Test
    fun idsReachCrashlyticsAndSentry() {
        // The first id becomes the user id in both Crashlytics and Sentry, the second is stored
        // under playerId.
        activity.setIds("tenant-1", "player-2")
        assertEquals("tenant-1", crashlytics.userId)
        assertEquals("player-2", crashlytics.customKeys["playerId"])
        Sentry.configureScope {
            assertEquals("tenant-1", it.user!!.id)
            assertEquals("player-2", it.user!!.data!!["playerId"])
        }
    }

    @Test
    fun errorsReachLogcatCrashlyticsAndSentry() {
        Logger.log("plain line")
        // With false the line reaches logcat but not Crashlytics' log; the plain call does reach
        // Crashlytics.
        Logger.log("console line", false)
        assertTrue(ShadowLog.getLogsForTag("ai.cydanix.player").any { it.msg == "console line" })
        assertTrue("plain line" in crashlytics.logs)
        assertFalse("console line" in crashlytics.logs)

        val error = IllegalStateException("boom")
        // The exception reaches Crashlytics as the same object and Sentry as an event.
        Logger.log(error)
        assertTrue(crashlytics.exceptions.last() === error)
        assertNotEquals(SentryId.EMPTY_ID, Sentry.getLastEventId())

        // Sentry drops info-level messages, returning the empty id, but sends errors.
        assertEquals(SentryId.EMPTY_ID, Sentry.captureMessage("info", SentryLevel.INFO))
        assertNotEquals(SentryId.EMPTY_ID, Sentry.captureMessage("error", SentryLevel.ERROR))
    }
}
