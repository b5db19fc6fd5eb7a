/*
 * Launches the activity and waits through runUntil until its web view is visible. It then prints
 * the URL the web view last loaded, whether a FugoBridge JavaScript interface is registered, and
 * the whole view tree under the window's decor view.
 */
package ai.cydanix.app

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric and prints what the screen holds once the intro has ended (README: start). */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = launch()
        runUntil { activity.webView.visibility == View.VISIBLE }
        val web = shadowOf(activity.webView)
        println("page: ${web.lastLoadedUrl}")
        println("bridge FugoBridge: ${if (web.getJavascriptInterface("FugoBridge") != null) "exposed" else "missing"}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        val shown = if (view.isShown) "shown" else "hidden"
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height} $shown")
        // Walks the children depth first and adds two spaces of indent per level, so the nesting
        // shows in the printed lines.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
