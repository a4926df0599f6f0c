/*
 * UI state of an export, made up of the policy check flags, a busy flag, the chosen document, a
 * message and a save receipt.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class ContentAssetExportState(
    val checking: Boolean = false,
    val allowed: Boolean = false,
    val policyKnown: Boolean = false,
    val busy: Boolean = false,
    val document: ContentAssetDocument? = null,
    val message: String? = null,
    val receipt: ContentAssetSaveReceipt? = null,
)
