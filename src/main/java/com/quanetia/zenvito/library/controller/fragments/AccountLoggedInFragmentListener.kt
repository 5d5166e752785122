package com.quanetia.zenvito.library.controller.fragments

import com.zenvito.billing.Inventory

/**
 * What the logged-in account screens ask of their activity.
 */
interface AccountLoggedInFragmentListener {
    /** The handler gets the store's inventory for the products, or null when it is not available. */
    fun onAccountLoggedInFragmentRequestedInventory(productIds: List<String>, handler: (Inventory?) -> Unit)
    fun onAccountLoggedInFragmentRequestedPurchase(productId: String)
    fun onAccountLoggedInFragmentRequestedCustomSubscription()
    fun onAccountLoggedInFragmentRequestedSubscriberBenefits()
    fun onAccountLoggedInFragmentRequestedSubscriptionPackages()
}
