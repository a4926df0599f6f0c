/*
 * Lists three charge kinds: intention fee, offline settlement and full price.
 */
package com.talvedor.lushu.android.features.commerce

enum class CommerceCharge {
  INTENTION_FEE,
  OFFLINE_SETTLEMENT,
  FULL_PRICE,
}
