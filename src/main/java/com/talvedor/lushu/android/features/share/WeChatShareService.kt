/*
 * Shares a content item to WeChat as a webpage link, and falls back to the Android share sheet
 * when that fails. The link URL is built once and used by both paths. The WeChat attempt runs on
 * the IO dispatcher inside attemptWeChatSend, which turns any non-cancellation exception into
 * false. The thumbnail comes from the item's image via Coil, then the app icon, then a blank 1x1
 * bitmap. Any false result sends the text through a chooser.
 */
package com.talvedor.lushu.android.features.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WeChatShareService {
    suspend fun share(
        context: Context,
        content: ShareContent,
        scene: WeChatShareScene,
    ) {
        // The WeChat SDK gets the application context, but the caller's own context is kept for
        // startActivity in the fallback.
        val applicationContext = context.applicationContext
        val url = buildAppShareUrl(type = content.type, id = content.id)
        val sent = withContext(Dispatchers.IO) {
            attemptWeChatSend {
                sendToWeChat(
                    context = applicationContext,
                    content = content,
                    url = url,
                    scene = scene,
                )
            }
        }
        // Reached when WeChat is missing, registration fails, sendReq returns false, or the send
        // threw.
        if (!sent) {
            fallbackToSystemShare(
                context = context,
                content = content,
                url = url,
            )
        }
    }

    @Suppress("ReturnCount")
    private suspend fun sendToWeChat(
        context: Context,
        content: ShareContent,
        url: String,
        scene: WeChatShareScene,
    ): Boolean {
        var succeeded = false
        val appId = "WECHAT_APP_ID"
        val wxApi = WXAPIFactory.createWXAPI(context, appId, true)
        // If either check fails, the method returns false without loading a thumbnail.
        if (wxApi.isWXAppInstalled && wxApi.registerApp(appId)) {
            val thumbnail = loadThumbnail(context = context, imageUrl = content.imageUrl)
            val webpage = WXWebpageObject(url)
            val message = WXMediaMessage(webpage).apply {
                title = truncateShareTitle(content.title)
                description = truncateShareDescription(content.summary)
                thumbData = thumbnail
            }
            val request = SendMessageToWX.Req().apply {
                // For example, type query "post", id 42 and time 1000 give "share_post_42_1000",
                // so repeat shares of one item get distinct transactions.
                transaction = "share_${content.type.query}_${content.id}_${System.currentTimeMillis()}"
                this.message = message
                this.scene = when (scene) {
                    WeChatShareScene.Session -> SendMessageToWX.Req.WXSceneSession
                    WeChatShareScene.Timeline -> SendMessageToWX.Req.WXSceneTimeline
                }
            }
            // Only the SDK's acceptance of the request counts as success.
            succeeded = wxApi.sendReq(request)
        }
        return succeeded
    }

    /**
     * A null or blank URL, or a failed remote load, falls back to the app icon before JPEG
     * compression.
     */
    private suspend fun loadThumbnail(
        context: Context,
        imageUrl: String?,
    ): ByteArray = compressThumbnailToJpeg(
        (imageUrl?.takeIf(String::isNotBlank))
            ?.let { loadRemoteBitmap(context, it) }
            ?: appIconBitmap(context),
    )

    private suspend fun loadRemoteBitmap(
        context: Context,
        url: String,
    ): android.graphics.Bitmap? = try {
        // Disabling hardware bitmaps gives a software bitmap whose pixels can be read for
        // conversion and compression.
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .build()
        val result = Coil.imageLoader(context).execute(request)
        (result as? SuccessResult)?.drawable?.toBitmapSafely()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation still propagates; other failures return null.
        throw exception
    } catch (_: Exception) {
        null
    }

    private fun appIconBitmap(context: Context): android.graphics.Bitmap {
        val icon = runCatching {
            context.packageManager.getApplicationIcon(context.packageName)
        }.onFailure {
            Log.w("WeChatShare", "App icon unavailable: ${it.javaClass.simpleName}")
        }.getOrNull()
        // The 1x1 bitmap keeps the thumbnail path from ever lacking a bitmap.
        return (icon?.toBitmapSafely() ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    /**
     * Returns null instead of throwing and logs only the exception class.
     */
    private fun android.graphics.drawable.Drawable.toBitmapSafely() = runCatching {
        toBitmap()
    }.onFailure {
        Log.w("WeChatShare", "Thumbnail conversion unavailable: ${it.javaClass.simpleName}")
    }.getOrNull()

    private fun fallbackToSystemShare(
        context: Context,
        content: ShareContent,
        url: String,
    ) {
        // Title "T" with blank summary gives "T\n<url>"; summary "S" gives "T\nS\n<url>".
        val text = buildString {
            append(content.title)
            if (content.summary.isNotBlank()) {
                append('\n').append(content.summary)
            }
            append('\n').append(url)
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, content.title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, "分享"))
    }
}
