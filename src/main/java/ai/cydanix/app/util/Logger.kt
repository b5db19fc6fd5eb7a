/*
 * Writes every message to logcat at info level. Throwables are also printed and reported to
 * Crashlytics and Sentry, and unless fb is false the text is added to the Crashlytics log.
 */
package ai.cydanix.app.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.Sentry

object Logger {

    fun log(o: Any, fb: Boolean = true) {
        val tag = "ai.cydanix.player"

        Log.i(tag, o.toString())

        if (o is Throwable) {
            o.printStackTrace()

            FirebaseCrashlytics.getInstance().recordException(o)
            Sentry.captureException(o)
        }

        if(fb){
            FirebaseCrashlytics.getInstance().log(o.toString())
        }
    }
}
