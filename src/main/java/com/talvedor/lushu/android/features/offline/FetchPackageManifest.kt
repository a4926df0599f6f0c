/*
 * Fetches the package manifest for one route through the general API service rather than the
 * export service.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

/**
 * The caller's plain token string is wrapped in an ExplicitAuthToken here.
 */
internal suspend fun fetchPackageManifest(
    application: Application,
    routeId: Int,
    token: String,
): BackendResponse =
    ApiClient.service(application).downloadPackageManifest(routeId, ExplicitAuthToken(token))
