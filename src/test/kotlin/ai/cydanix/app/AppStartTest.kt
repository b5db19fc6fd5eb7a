/*
 * Launches the app as the launcher would and checks its whole start-up: crash reporting, the
 * screen-off receiver, the running flag and full-screen mode, then the main page with its
 * JavaScript bridge, an intro video shown over the hidden page, and finally the page alone. The
 * last step waits up to three seconds for KioskService.
 */
package ai.cydanix.app

import ai.cydanix.app.receiver.OnScreenOffReceiver
import ai.cydanix.app.service.KioskService
import ai.cydanix.app.util.Config
import android.content.Intent
import android.view.View
import androidx.media3.ui.PlayerView
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsPlaysTheIntroThenShowsThePage() {
        val activity = launch()
        val app = activity.application as FugoApp
        assertTrue(Sentry.isEnabled())
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.broadcastReceiver is OnScreenOffReceiver && it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)
        })
        assertTrue(Config.isAppRunning(app))
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        val web = shadowOf(activity.webView)
        assertEquals("https://player.example/", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("FugoBridge"))

        val root = activity.findViewById<android.widget.FrameLayout>(R.id.root)
        // The intro plays as a PlayerView added to the root layout, while the WebView stays
        // invisible underneath.
        assertTrue(runUntil { (0 until root.childCount).any { root.getChildAt(it) is PlayerView } })
        assertEquals(View.INVISIBLE, activity.webView.visibility)

        // Once the intro ends, its view is removed, leaving a single child in the root, and the
        // WebView becomes visible.
        assertTrue(runUntil { activity.webView.visibility == View.VISIBLE && root.childCount == 1 })
        val kiosk = runUntil(3) { shadowOf(app).peekNextStartedService()?.component?.className == KioskService::class.java.name }
        assertEquals(!BuildConfig.LAUNCHER, kiosk) // the launcher build starts no KioskService
    }
}
