/*
 * Downloads one package file by path through the content asset export service and returns the raw
 * OkHttp body, which the caller must read and close.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import okhttp3.ResponseBody

internal suspend fun fetchPackageFile(
    application: Application,
    path: String,
    token: ExplicitAuthToken,
): ResponseBody = ApiClient.contentAssetExportService(application).downloadPackageFile(path, token)
