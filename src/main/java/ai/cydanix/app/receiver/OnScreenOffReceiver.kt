/*
 * Turns the screen back on each time it goes off while kiosk mode is enabled, by briefly acquiring
 * the application's shared wake lock.
 */
package ai.cydanix.app.receiver

import ai.cydanix.app.FugoApp
import ai.cydanix.app.util.Config
import ai.cydanix.app.util.Logger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_SCREEN_OFF == intent.action) {
            val app = context.applicationContext as FugoApp
            if (Config.isKioskMode(app)) {
                wakeUpDevice(app)
            }
        }
    }

    private fun wakeUpDevice(app: FugoApp) {
        Logger.log("wakeUpDevice")

        // Briefly acquire the wake lock to turn the screen back on
        app.wakeLock?.let { wl ->
            try {
                // The lock is reference-counted by default, so a held count is released first; the
                // acquire and release below then leave it unheld.
                if (wl.isHeld) {
                    wl.release()
                }

                // Acquiring the lock wakes the screen, and the 100 ms timeout caps the hold;
                // exceptions from these calls are logged instead of escaping onReceive.
                wl.acquire(100)
                wl.release()
            } catch (e: Exception) {
                Logger.log(e)
            }
        }
    }
}
