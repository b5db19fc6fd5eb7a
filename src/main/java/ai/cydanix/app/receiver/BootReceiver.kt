/*
 * Opens MainActivity when the device finishes booting; any other broadcast is ignored.
 */
package ai.cydanix.app.receiver

import ai.cydanix.app.ui.MainActivity
import ai.cydanix.app.util.Logger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            Logger.log("BootReceiver: starting app")
            val start = Intent(context, MainActivity::class.java)
            // Starting an activity from a receiver's context, which is no activity, requires a new
            // task.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(start)
        }
    }
}
