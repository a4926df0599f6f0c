/*
 * Lists three commerce actions: cancel, confirm receipt and request after-sale.
 */
package com.talvedor.lushu.android.features.commerce

enum class CommerceAction {
  CANCEL,
  CONFIRM_RECEIPT,
  REQUEST_AFTER_SALE,
}
