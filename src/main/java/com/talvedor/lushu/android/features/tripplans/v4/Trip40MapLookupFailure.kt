/*
 * The three categories a failed map lookup is sorted into.
 */
package com.talvedor.lushu.android.features.tripplans.v4

enum class Trip40MapLookupFailure {
  EMPTY,
  TIMEOUT,
  ERROR,
}
