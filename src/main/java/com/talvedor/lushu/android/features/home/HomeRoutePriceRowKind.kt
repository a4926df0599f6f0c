/*
 * Enumerates the five price row cases a home route can fall into.
 */
package com.talvedor.lushu.android.features.home

enum class HomeRoutePriceRowKind {
  Free,
  Hidden,
  Unlocked,
  Priced,
  Unknown,
}
