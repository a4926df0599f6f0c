/*
 * Loads a benefit image with Coil and writes it out as a lossless PNG, either into a document the
 * user picked or into a new MediaStore gallery entry. The loading runs on the caller's context,
 * while the content resolver work is moved to the IO dispatcher. Every outcome except coroutine
 * cancellation ends in exactly one onMessage call.
 */
package com.talvedor.lushu.android.features.benefits

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a benefit image as PNG: into the picked document when target is given, else into the
 * gallery (API 29 and up need no picker). The result is reported through onMessage.
 */
internal suspend fun saveBenefitImage(context: Context, url: String, target: Uri?, onMessage: (String) -> Unit) {
    try {
        // Hardware bitmaps are turned off so the decoded image is an ordinary software bitmap that
        // can be compressed.
        val result = context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build())
        // A failed request, or a drawable that is not a BitmapDrawable, ends here with the "not
        // loaded yet" message and nothing is written.
        val bitmap = ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap ?: return onMessage("图片还没加载好，请稍后再试")
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // Without a picked target, a new gallery row is inserted and named from the current
            // time in milliseconds; a null insert throws and ends in the failure message.
            val uri = target ?: resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "benefit-${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                },
            ) ?: error("no gallery")
            // Both a missing output stream and a false result from compress throw here, so either
            // one becomes the failure message.
            check(resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: error("no stream")) { "compress failed" }
        }
        onMessage("已保存到相册")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        onMessage("保存失败，请稍后再试")
    }
}
