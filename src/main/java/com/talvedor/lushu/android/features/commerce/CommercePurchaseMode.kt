/*
 * Lists the purchase paths a product route can report.
 */
package com.talvedor.lushu.android.features.commerce

enum class CommercePurchaseMode { LEGACY, COMMERCE, UNAVAILABLE }
