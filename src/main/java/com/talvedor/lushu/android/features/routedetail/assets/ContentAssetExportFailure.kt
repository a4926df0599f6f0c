/*
 * An export error carrying userMessage, which also serves as the exception message.
 */
package com.talvedor.lushu.android.features.routedetail.assets

class ContentAssetExportFailure(val userMessage: String) : Exception(userMessage)
