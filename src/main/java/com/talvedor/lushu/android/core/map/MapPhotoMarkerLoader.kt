package com.talvedor.lushu.android.core.map

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the photos and pin images of map markers, each once (by content hash, else URL), and keeps
 * the decoded bitmaps while the map lives. A failed image is not asked for again until [clear].
 */
internal class MapPhotoMarkerLoader(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    private val loads = SharedLoads<String, Bitmap?>(scope)
    private val bitmaps = mutableMapOf<String, Bitmap>()
    private val requested = mutableSetOf<String>()
    private val failed = mutableSetOf<String>()

    private fun key(selection: ImageAssetSelection): String? = selection.contentHash ?: selection.initialUrl

    fun cached(selection: ImageAssetSelection): Bitmap? = key(selection)?.let(bitmaps::get)

    fun isLoading(selection: ImageAssetSelection): Boolean = key(selection) in requested

    /** Starts the load unless it is loaded, loading or failed; [onLoaded] runs when it ends. */
    fun request(selection: ImageAssetSelection, onLoaded: () -> Unit) {
        val key = key(selection) ?: return
        if (key in bitmaps || key in failed || !requested.add(key)) return
        scope.launch {
            val bitmap = try {
                loads.get(key) { fetch(selection.preferredUrl) ?: selection.fallbackUrl?.let { fetch(it) } }.await()
            } finally {
                requested -= key
            }
            if (bitmap != null) bitmaps[key] = bitmap else failed += key
            onLoaded()
        }
    }

    private suspend fun fetch(url: String?): Bitmap? {
        url ?: return null
        return try {
            // Software bitmaps, since the marker factories draw them onto their own canvas.
            val request = ImageRequest.Builder(appContext).data(url).allowHardware(false).build()
            (Coil.imageLoader(appContext).execute(request) as? SuccessResult)?.drawable?.toBitmap()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            null
        }
    }

    fun clear() {
        loads.cancelAll()
        bitmaps.clear()
        requested.clear()
        failed.clear()
    }
}

/**
 * The photo-marker budget, scaled to the device. The numbers live in
 * [photoMarkerBudget], which needs no Context/ActivityManager.
 */
internal fun devicePhotoBudget(context: Context): Int {
    // Without an ActivityManager, this falls back to the lowest tier.
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return 4
    return photoMarkerBudget(am.isLowRamDevice, am.memoryClass)
}

internal fun devicePoiLabelBudget(context: Context): Int {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return 6
    return poiLabelBudget(am.isLowRamDevice, am.memoryClass)
}

/**
 * Low-RAM devices or a memory class under 128 MB get 4, under 256 MB get 6, otherwise 8.
 */
internal fun photoMarkerBudget(lowRamDevice: Boolean, memoryClassMb: Int): Int = when {
    lowRamDevice || memoryClassMb < 128 -> 4
    memoryClassMb < 256 -> 6
    else -> 8
}

/**
 * Same tiers as photoMarkerBudget, each two higher.
 */
internal fun poiLabelBudget(lowRamDevice: Boolean, memoryClassMb: Int): Int = when {
    lowRamDevice || memoryClassMb < 128 -> 6
    memoryClassMb < 256 -> 8
    else -> 10
}
