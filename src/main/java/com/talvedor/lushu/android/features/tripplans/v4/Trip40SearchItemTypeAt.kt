/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.jvm.internal.Lambda

class Trip40SearchItemTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
