/*
 * Carries a route's free flag, its price text and whether that pricing is explicit.
 */
package com.talvedor.lushu.android.features.home

data class HomeRoutePricing(
  val isFree: Boolean,
  val priceText: String,
  val isExplicit: Boolean,
)
