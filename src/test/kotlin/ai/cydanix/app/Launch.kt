package ai.cydanix.app

import ai.cydanix.app.ui.MainActivity
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launches the app the way Android's launcher does: the package's launch intent, FugoApp as the application. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication() as FugoApp
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Runs the main looper, as Android would, until [done] holds or [seconds] have passed. */
fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
    return done()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
