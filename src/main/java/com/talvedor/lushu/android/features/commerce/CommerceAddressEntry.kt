/*
 * Pairs an address with its id, revision and default flag, and redacts toString.
 */
package com.talvedor.lushu.android.features.commerce

data class CommerceAddressEntry(
  val addressId: String,
  val revision: String,
  val defaultAddress: Boolean,
  val address: CommerceAddress,
) {
  override fun toString(): String = "CommerceAddressEntry(redacted)"
}
