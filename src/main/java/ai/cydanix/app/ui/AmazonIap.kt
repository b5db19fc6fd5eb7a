/*
 * Bridges Amazon Appstore in-app purchasing to a WebView page: the page-facing methods forward
 * requests to PurchasingService, and the listener callbacks pass each response back as JSON to a
 * global function on the page. setup must run first, because it registers the listener and stores
 * the WebView that receives the results.
 */
package ai.cydanix.app.ui

import android.app.Activity
import android.webkit.WebView
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import org.json.JSONObject

object AmazonIap : PurchasingListener {

    /**
     * Until setup runs, this is null and toPage drops every response.
     */
    private var webView: WebView? = null

    fun setup(activity: Activity, webView: WebView) {
        this.webView = webView
        PurchasingService.registerListener(activity, this)
    }

    fun getUserData() {
        PurchasingService.getUserData()
    }

    fun getPurchaseUpdates(reset: Boolean) {
        PurchasingService.getPurchaseUpdates(reset)
    }

    fun getProductData(skus: Array<String>) {
        PurchasingService.getProductData(skus.toSet())
    }

    fun purchase(sku: String) {
        PurchasingService.purchase(sku)
    }

    fun notifyFulfillment(receiptId: String, fulfillmentResult: String) {
        // valueOf throws IllegalArgumentException unless the string exactly names a
        // FulfillmentResult constant, such as FULFILLED.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.valueOf(fulfillmentResult))
    }

    override fun onUserDataResponse(response: UserDataResponse) = toPage("onUserDataResponse", response.toJSON())

    override fun onProductDataResponse(response: ProductDataResponse) = toPage("onProductDataResponse", response.toJSON())

    override fun onPurchaseResponse(response: PurchaseResponse) = toPage("onPurchaseResponse", response.toJSON())

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) = toPage("onPurchaseUpdatesResponse", response.toJSON())

    private fun toPage(listenerMethod: String, response: JSONObject) {
        // The JSON is inlined as an object literal; for example, onPurchaseResponse with {"a":1}
        // runs window.onPurchaseResponse({"a":1}). The result callback is null because no return
        // value is needed.
        webView?.evaluateJavascript("window.$listenerMethod($response)", null)
    }
}
