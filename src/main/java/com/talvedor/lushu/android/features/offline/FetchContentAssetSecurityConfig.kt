/*
 * Requests the content asset security configuration from the export service and returns the
 * backend's response as is.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

/**
 * The token is always built from a fixed string, not from any account token.
 */
internal suspend fun fetchContentAssetSecurityConfig(application: Application): BackendResponse =
    ApiClient.contentAssetExportService(application)
        .contentAssetSecurityConfig(ExplicitAuthToken(""))
