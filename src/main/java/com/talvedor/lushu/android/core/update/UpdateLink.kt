/*
 * One update link: a URL and an optional store package.
 */
package com.talvedor.lushu.android.core.update

data class UpdateLink(
val url: String,
 val storePackage: String? = null,
)
