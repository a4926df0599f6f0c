/*
 * Fetches the remote update config and opens a store or web link for it. fetch runs a size-capped
 * GET on the IO dispatcher and parses the UTF-8 body, returning Ready for a parsed config and
 * Unavailable for every other outcome. openDestination derives a channel from installerPackage and
 * the device manufacturer, then tries each link in order.
 */
package com.talvedor.lushu.android.core.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.talvedor.lushu.android.core.config.AppConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object AppUpdateService {
    /**
     * For example, at 1,000,000 ms the window is 1,000,000 / 300,000 = 3.
     */
    private const val CACHE_BUCKET_MS = 300000L
    // Read from the backend that AppConfig's setting points at.
    private val CONFIG_URL = "${AppConfig.API_BASE_URL}app/version.json"
    /**
     * 128 KiB; larger bodies yield Unavailable.
     */
    private const val MAX_CONFIG_BYTES = 131072L
    private const val OPPO_MARKET_REQUEST_CODE = 1407

    /**
     * callTimeout covers the whole call, body reading included.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(8L, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(): AppUpdateFetchResult = withContext(Dispatchers.IO) {
        try {
            // Query parameter changes every five minutes to bypass stale caches.
            val cacheWindow = System.currentTimeMillis() / CACHE_BUCKET_MS
            val request = Request.Builder()
                .url("$CONFIG_URL?v=$cacheWindow")
                .header("Accept", "application/json")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use AppUpdateFetchResult.Unavailable

                val body = response.body
                    ?: return@use AppUpdateFetchResult.Unavailable
                // An unknown length is -1, which passes this check, so the size check after
                // peeking is still needed.
                val contentLength = body.contentLength()
                if (contentLength > MAX_CONFIG_BYTES) return@use AppUpdateFetchResult.Unavailable

                // Reading at most one byte past the limit shows an oversized body as size > limit
                // without loading all of it.
                val content = response.peekBody(MAX_CONFIG_BYTES + 1).bytes()
                if (content.size > MAX_CONFIG_BYTES) return@use AppUpdateFetchResult.Unavailable

                AppUpdateConfigParser.parse(content.toString(Charsets.UTF_8))
                    ?.let(AppUpdateFetchResult::Ready)
                    ?: AppUpdateFetchResult.Unavailable
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of returning Unavailable.
            throw error
        } catch (error: Exception) {
            AppUpdateFetchResult.Unavailable
        }
    }

    fun openDestination(context: Context, config: AppUpdateConfig): Boolean {
        val installerPackage = installerPackage(context)
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val channel = preferredUpdateChannel(installerPackage, manufacturer)
        // The first link that launches ends the method with true.
        config.linksFor(channel, installerPackage).forEach { destination ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destination.url))
                destination.storePackage?.let(intent::setPackage)
                // For oppo with a store package and an Activity, the store opens for a result and
                // no later link is tried.
                if (
                    destination.storePackage != null &&
                    (channel == "oppo") &&
                    context is Activity
                ) {
                    @Suppress("DEPRECATION")
                    context.startActivityForResult(intent, OPPO_MARKET_REQUEST_CODE)
                    return true
                }

                // A context that is not an Activity needs a new task; it is also added for web
                // links and for xiaomi and vivo.
                if (destination.storePackage == null || context !is Activity ||
                    channel == "xiaomi" || channel == "vivo"
                ) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                if (destination.storePackage != null &&
                    (channel == "xiaomi" || channel == "vivo")
                ) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }

                // Any exception, such as no app handling the intent, moves on to the next link.
                context.startActivity(intent)
                return true
            } catch (error: Exception) {
            }
        }
        return false
    }

    /**
     * Returns an empty string when the installer is unknown or the lookup throws.
     */
    fun installerPackage(context: Context): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName)
                    .installingPackageName.orEmpty()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName).orEmpty()
            }
        } catch (error: Throwable) {
            ""
        }
    }

}
