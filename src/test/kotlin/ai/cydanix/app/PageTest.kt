/*
 * Checks how the main WebView's clients react to the page: load errors, a lost renderer, console
 * messages, location prompts, and links that open other apps. Each test calls the WebViewClient or
 * WebChromeClient methods directly, as the WebView would.
 */
package ai.cydanix.app

import ai.cydanix.app.ui.MainActivity
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageTest {

    private val activity = launch()
    private val web = shadowOf(activity.webView)

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "offline"
    }

    @Test
    fun mainFrameErrorOnThePlayerUrlReloadsIt() {
        // Only a main-frame error on the player URL reloads; a sub-resource of that site or a main
        // frame elsewhere leaves the page alone.
        web.webViewClient.onReceivedError(activity.webView, request("https://player.example/logo.png", false), error)
        web.webViewClient.onReceivedError(activity.webView, request("https://other.example/", true), error)
        assertEquals(0, web.reloadInvocations)
        web.webViewClient.onReceivedError(activity.webView, request("https://player.example/", true), error)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun goneRendererRestartsTheActivity() {
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the app handled the lost renderer; the activity then
        // finishes and starts MainActivity again.
        assertTrue(web.webViewClient.onRenderProcessGone(activity.webView, detail))
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun consoleMessagesGoToLogcatAndBackToThePage() {
        // The message is logged under the app's tag, then returned to the page as
        // window.globalAndroidLogs with Base64 of the text plus its line and source; NO_WRAP keeps
        // it on one line inside the quoted string.
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("ai.cydanix.player").any { it.msg == "chrome console->hello" })
        val b64 = Base64.encodeToString("hello -- From line 7 of app.js".toByteArray(), Base64.NO_WRAP)
        assertEquals("window.globalAndroidLogs('$b64')", web.lastEvaluatedJavascript)
    }

    @Test
    fun locationIsAllowedOrAskedFor() {
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        val app = shadowOf(activity.application)
        // Android hands the person's answer back as it does after its permission dialog
        fun answer(result: Int) = shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1001,
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))

        // With the permission already granted the callback is answered true at once.
        app.grantPermissions(permission)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://player.example", callback)
        assertEquals(listOf(true), answers)

        app.denyPermissions(permission)
        // When denied, the activity requests the permission and answers the page only after the
        // result arrives, here false.
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://player.example", callback)
        assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(true, false), answers)

        // Where Android wants a rationale, the dialog comes first and its button asks
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://player.example", callback)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button triggers the request through the main looper, hence the idle before
        // reading request code 1001.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(true, false, true), answers)
    }

    @Test
    fun linksOpenInTheirApps() {
        // openURL starts an ACTION_VIEW intent for the URL; openGooglePlay targets the
        // com.android.vending package.
        activity.openURL("https://example.com/help")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help", view.dataString)

        activity.openGooglePlay()
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
    }
}
