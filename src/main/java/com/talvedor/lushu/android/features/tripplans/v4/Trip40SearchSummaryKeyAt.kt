/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.jvm.internal.Lambda

class Trip40SearchSummaryKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
