// Stand-in for the app store's IAP response types (see PurchasingService): request status and toJSON() only.
package com.amazon.device.iap.model

import org.json.JSONArray
import org.json.JSONObject

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

class UserDataResponse(val requestStatus: RequestStatus, private val userId: String?, private val marketplace: String?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    fun toJSON(): JSONObject = JSONObject().put("requestStatus", requestStatus.name)
        .put("userData", JSONObject().put("userId", userId).put("marketplace", marketplace))
}

class ProductDataResponse(val requestStatus: RequestStatus, private val unavailableSkus: Set<String>) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    /**
     * In this stub, productData is always an empty object, unlike the store's SDK, which fills it
     * with details of the SKUs it found.
     */
    fun toJSON(): JSONObject = JSONObject().put("requestStatus", requestStatus.name)
        .put("productData", JSONObject()).put("unavailableSkus", JSONArray(unavailableSkus))
}

class PurchaseResponse(val requestStatus: RequestStatus) {
    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    fun toJSON(): JSONObject = JSONObject().put("requestStatus", requestStatus.name)
}

class PurchaseUpdatesResponse(val requestStatus: RequestStatus) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    fun toJSON(): JSONObject = JSONObject().put("requestStatus", requestStatus.name)
        .put("receipts", JSONArray()).put("hasMore", false)
}
