/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.talvedor.lushu.android.features.listings

object ListingDetailNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
