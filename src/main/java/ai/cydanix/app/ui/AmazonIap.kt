package ai.cydanix.app.ui

import android.app.Activity
import android.webkit.WebView

object AmazonIap {

    fun setup(activity: Activity, webView: WebView) {
    }

    fun getUserData() {
    }

    fun getPurchaseUpdates(reset: Boolean) {
    }

    fun getProductData(skus: Array<String>) {
    }

    fun purchase(sku: String) {
    }

    fun notifyFulfillment(receiptId: String, fulfillmentResult: String) {
    }
}
