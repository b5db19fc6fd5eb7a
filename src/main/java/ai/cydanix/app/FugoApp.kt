/*
 * Sets up the application process: app-start metrics bracket onCreate, Sentry starts with a filter
 * that drops INFO-level events, and a screen-off receiver is registered at runtime. It also holds
 * a lazily created wake lock that the screen-off receiver acquires to switch the display back on.
 */
package ai.cydanix.app

import ai.cydanix.app.receiver.OnScreenOffReceiver
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics

class FugoApp : Application() {

    private var onScreenOffReceiver: OnScreenOffReceiver? = null

    /**
     * The lock is created on first read and then reused, so every caller shares one lock;
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP makes acquiring it turn the screen on.
     */
    var wakeLock: PowerManager.WakeLock? = null
        get() {
            if (field == null) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                field = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "fugo:wakeup")
            }
            return field
        }
        private set

    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()

        initializeSentry()
        // The receiver is registered in code because Android delivers screen-off broadcasts only
        // to receivers registered at runtime.
        registerKioskModeScreenOffReceiver()

        AppStartMetrics.onApplicationPostCreate(this)
    }

    private fun initializeSentry() {
        // Returning null from beforeSend discards the event, so INFO events are never uploaded,
        // while events at other levels pass through unchanged.
        SentryAndroid.init(this) { options ->
            options.setBeforeSend { event: SentryEvent, _: Hint ->
                if (event.level == SentryLevel.INFO) {
                    return@setBeforeSend null
                } else {
                    return@setBeforeSend event
                }
            }
        }
    }

    private fun registerKioskModeScreenOffReceiver() {
        onScreenOffReceiver = OnScreenOffReceiver()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        registerReceiver(onScreenOffReceiver, filter)
    }
}
