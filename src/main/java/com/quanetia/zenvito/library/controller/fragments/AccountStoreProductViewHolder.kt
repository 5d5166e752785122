/*
 * Pairs a product ID with optional button resource IDs; the two price strings start null and can
 * be set afterwards.
 */
package com.quanetia.zenvito.library.controller.fragments

internal data class AccountStoreProductViewHolder(
  val productId: String,
  val listButtonResId: Int?,
  val monthButtonResId: Int?,
  var price: String? = null,
  var pricePerDay: String? = null
)
