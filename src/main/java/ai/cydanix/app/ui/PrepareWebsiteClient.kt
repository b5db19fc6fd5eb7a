/*
 * Runs a fixed piece of JavaScript in each page its WebView finishes loading, ignoring any result.
 */
package ai.cydanix.app.ui

import android.webkit.WebView
import android.webkit.WebViewClient

class PrepareWebsiteClient(private val code: String) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        view.evaluateJavascript(code, null)
    }
}
