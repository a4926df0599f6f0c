package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.jvm.internal.Lambda

// Every item has a null content type.
class Trip40SearchSummaryNullType() : Lambda<Any?>(1), (Any?) -> Any? {
  /**
   * The argument is ignored, so one shared instance serves every list.
   */
  override fun invoke(it: Any?): Any? = null

  companion object {
    @JvmField
    val INSTANCE = Trip40SearchSummaryNullType()
  }
}
