/*
 * Sets a process-wide Coil image loader that includes the offline package interceptor, at most
 * once. A volatile flag is checked before and inside the lock, so concurrent callers cannot
 * install it twice.
 */
package com.talvedor.lushu.android.core.image

import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory

object OfflinePackageImageLoaderInstaller {
    @Volatile
    private var installed = false

    fun installIfNeeded(context: Context) {
        if (installed) return
        synchronized(this) {
            if (installed) return
            // Using the application context keeps the global loader from holding on to an
            // activity.
            val requestContext = context.applicationContext
            Coil.setImageLoader(
                ImageLoaderFactory {
                    ImageLoader.Builder(requestContext)
                        .components {
                            add(OfflinePackageImageInterceptor(requestContext))
                        }
                        .build()
                }
            )
            installed = true
        }
    }
}
