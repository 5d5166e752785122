/*
 * Stand-in for the app store's billing service, which is not rebuilt here. Its inventory holds only
 * the products that a test's own call adds, and every purchase comes back unpaid.
 */
package com.zenvito.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

class SkuDetails(val sku: String, val price: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class Inventory {
    private val skuDetails = HashMap<String, SkuDetails>()

    fun getSkuDetails(sku: String): SkuDetails? = skuDetails[sku]

    fun addSkuDetails(details: SkuDetails) {
        skuDetails[details.sku] = details
    }
}

object BillingStandIn {

    /** What the store offers; empty unless a test adds to it. */
    var inventory = Inventory()

    /** The products asked for, in order. */
    val purchaseRequests = ArrayList<String>()

    fun queryInventory(productIds: List<String>, handler: (Inventory?) -> Unit) {
        Handler(Looper.getMainLooper()).post { handler(inventory) }
    }

    fun purchase(activity: Activity, productId: String, handler: (purchased: Boolean) -> Unit) {
        purchaseRequests.add(productId)
        Log.i("BillingStandIn", "Purchase of $productId answered unpaid")
        Handler(Looper.getMainLooper()).post { handler(false) }
    }
}
