/*
 * Redirects Coil image loads to files inside downloaded offline packages. A String or Uri request
 * is first passed to the resolver with the current network state, and a match is loaded from the
 * local file. Otherwise the normal load runs. If it fails with an error that
 * canTryDownloadedContent accepts, the resolver is asked again as if offline, and a file it finds
 * replaces the error.
 */
package com.talvedor.lushu.android.core.image

import android.content.Context
import android.net.Uri
import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageResult
import com.talvedor.lushu.android.core.network.canTryDownloadedContent

internal class OfflinePackageImageInterceptor(private val context: Context) : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val url = chain.request.data as? String ?: (chain.request.data as? Uri)?.toString()
        val localFile = url?.let { OfflinePackageImageResolver.resolveLocalFile(context, it) }
        val request = localFile?.let { chain.request.newBuilder().data(it).build() } ?: chain.request
        if (localFile != null) return chain.proceed(request)

        val result = chain.proceed(request)
        if (url != null && result is ErrorResult && result.throwable.canTryDownloadedContent()) {
            // Passing false makes the resolver search downloaded packages even though a network
            // was reported.
            OfflinePackageImageResolver.resolveLocalFile(context, url, hasUsableInternetNetwork = false)?.let {
                return chain.proceed(chain.request.newBuilder().data(it).build())
            }
        }
        return result
    }
}
