/*
 * Abstracts the export steps: reading the save policy and the account token, resolving a source
 * for a guide, downloading it, saving it to a destination and removing a destination. The download
 * and save methods also take a current predicate, which the implementation checks while it works.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery

interface ContentAssetExportPort {
    suspend fun readPolicy(): BackendResponse
    fun readAccountToken(): String?
    suspend fun readSource(guideId: Int, kind: ContentAssetExportKind, token: String, delivery: MapAssetDelivery): ContentAssetSource
    suspend fun download(source: ContentAssetSource, token: String, current: () -> Boolean): ContentAssetFile
    suspend fun save(file: ContentAssetFile, destination: String, current: () -> Boolean): ContentAssetSaveReceipt
    suspend fun removeDestination(destination: String)
}
