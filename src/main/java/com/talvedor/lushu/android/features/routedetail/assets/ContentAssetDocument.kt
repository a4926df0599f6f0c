/*
 * Describes an export document by id, name and MIME type, with a picker flag.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class ContentAssetDocument(
    val id: String,
    val name: String,
    val mime: String,
    val launchPicker: Boolean = true,
)
