/*
 * Drives the in-app purchase calls the page can make and reads each reply from the JavaScript the
 * activity last evaluated in the WebView.
 */
package ai.cydanix.app

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IapTest {

    @Test
    fun pageCallsGetTheStoresUnpaidAnswers() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        // Runs queued main-thread work, checks that the last script starts with window.<listener>(
        // and parses what lies between that prefix and the closing parenthesis as JSON.
        fun answer(listenerMethod: String): JSONObject {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript
            val prefix = "window.$listenerMethod("
            assertEquals(prefix, js.take(prefix.length))
            return JSONObject(js.removePrefix(prefix).removeSuffix(")"))
        }

        activity.getUserData()
        assertEquals("SUCCESSFUL", answer("onUserDataResponse").getString("requestStatus"))
        activity.getProductData(arrayOf("monthly"))
        assertEquals("monthly", answer("onProductDataResponse").getJSONArray("unavailableSkus").getString(0))
        activity.amazonPurchase("monthly")
        assertEquals("FAILED", answer("onPurchaseResponse").getString("requestStatus"))
        activity.getPurchaseUpdates(true)
        assertEquals(0, answer("onPurchaseUpdatesResponse").getJSONArray("receipts").length())
        // Fulfillment gets no reply checked here; the call only has to complete without throwing.
        activity.notifyFulfillment("receipt-1", "UNAVAILABLE")
    }
}
