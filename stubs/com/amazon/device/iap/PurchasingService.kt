// Stand-in for the app store's purchasing service (the store's IAP SDK), which no registry here serves.
// It answers on the main thread as a store with none of this app's purchases would: the user's data for
// this device, every SKU unavailable, every purchase failed, and no receipts.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import java.util.Locale

interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}

object PurchasingService {
    private lateinit var context: Context
    private var listener: PurchasingListener? = null
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        this.context = context.applicationContext
        this.listener = listener
    }

    @JvmStatic
    fun getUserData() = answer { it.onUserDataResponse(UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userId(), Locale.getDefault().country)) }

    @JvmStatic
    fun getProductData(skus: Set<String>) = answer { it.onProductDataResponse(ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, skus)) }

    @JvmStatic
    fun purchase(sku: String) = answer { it.onPurchaseResponse(PurchaseResponse(PurchaseResponse.RequestStatus.FAILED)) }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean) = answer { it.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)) }

    // This store holds no receipts, so there is nothing to fulfil.
    @JvmStatic
    fun notifyFulfillment(receiptId: String, result: FulfillmentResult) {
    }

    private fun userId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    private fun answer(call: (PurchasingListener) -> Unit) {
        main.post { listener?.let(call) }
    }
}
