/*
 * Carries out exports on Android. readSource fetches the watermark text and then, depending on
 * kind and delivery, builds a PDF source, a legacy original URL or validated original metadata.
 * download streams the body into a cache temp file and checks its digest and size against the
 * source. save renders a watermarked copy, writes it to the picked document URI and reads it back
 * to verify it. The current callbacks become checks that throw CancellationException between
 * reads, so a changed scope stops the work.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * 512 MiB (536,870,912 bytes), the cap for both downloads and the saved copy.
 */
internal const val MAX_ASSET_EXPORT_BYTES = 512L * 1024L * 1024L

internal fun assetHttpFailure(code: Int): ContentAssetExportFailure = ContentAssetExportFailure(
    when (code) {
        401, 403 -> "登录或线路权益已变化，请返回线路页刷新"
        404 -> "原文件不存在，请返回线路页刷新"
        else -> "原文件暂时无法读取，请稍后重试"
    },
)

private fun writeAssetBody(body: ResponseBody, file: File, current: () -> Unit) {
    // A JSON or HTML body, such as application/json or text/html, is treated as not being the file
    // and is rejected whatever its status.
    val subtype = body.contentType()?.subtype.orEmpty()
    if (subtype.contains("json", true) || subtype.contains("html", true)) {
        throw ContentAssetExportFailure("未取得原文件，请返回线路页刷新")
    }
    // contentLength is -1 when unknown, so this cap and the count match below apply only to a
    // declared length; copyAssetBytes still caps the stream.
    val contentLength = body.contentLength()
    if (contentLength > MAX_ASSET_EXPORT_BYTES) throw ContentAssetExportFailure("文件过大，暂时无法保存")
    val count = FileOutputStream(file).use { output ->
        body.byteStream().use { input -> copyAssetBytes(input, output, MAX_ASSET_EXPORT_BYTES, current) }
    }
    // An empty body always fails. A declared 1000 bytes with 998 copied also fails, while an
    // undeclared length accepts any nonzero count.
    if (count == 0L || contentLength >= 0L && count != contentLength) {
        throw ContentAssetExportFailure("原文件未完整读取，请重试")
    }
}

/**
 * Copies in 64 KiB chunks and returns the byte total. It calls current before every read and once
 * after the flush, so a stale scope aborts early.
 */
internal fun copyAssetBytes(input: InputStream, output: OutputStream, limit: Long, current: () -> Unit): Long {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        current()
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        copied += read
        // The total is checked before writing, so at most limit bytes reach the output; with a
        // limit of 100, a read that brings the total to 101 throws and writes none of its bytes.
        if (copied > limit) throw ContentAssetExportFailure("文件大小异常，请重新保存")
        output.write(buffer, 0, read)
    }
    output.flush()
    current()
    return copied
}

/**
 * The export steps on this device: policy and sources from the backend, downloads into the cache
 * through writeAssetBody, and the watermarked copy written to the document the user picked.
 */
internal class AndroidContentAssetExportPort(private val application: Application) : ContentAssetExportPort {
    private val api get() = ApiClient.contentAssetExportService(application)

    override suspend fun readPolicy(): BackendResponse =
        ApiClient.service(application).contentAssetSecurityConfig(ExplicitAuthToken(readAccountToken().orEmpty()))

    override fun readAccountToken(): String? = TokenStore.shared(application).readToken()

    override suspend fun readSource(guideId: Int, kind: ContentAssetExportKind, token: String, delivery: MapAssetDelivery): ContentAssetSource {
        val auth = ExplicitAuthToken(token)
        // The watermark text comes with the route map's tile contract, for the PDF as for the map.
        val watermark = ApiClient.service(application).routeMapTileConfig(guideId, auth).dataOrThrow()
            .let(RouteAssetMapper::tileContract).watermarkText
        // A PDF source carries no metadata, so download has no revision or expected size to
        // compare it against.
        if (kind == ContentAssetExportKind.PDF) return ContentAssetSource(guideId, kind, delivery = delivery, watermarkText = watermark)
        // LEGACY delivery reads the original URL from the route detail, trying several field
        // names, and fails if resolve returns null.
        if (delivery == MapAssetDelivery.LEGACY) {
            val detail = ApiClient.service(application).routeDetail(guideId, auth).dataOrThrow()
            val url = ContentAssetOriginalUrl.resolve(JsonUtils.string(detail, "mapImgPath", "routeMapImgPath", "routeMapUrl", "mapImagePath"))
                ?: throw ContentAssetExportFailure("未取得完整原图信息，请返回线路页刷新")
            return ContentAssetSource(guideId, kind, delivery = delivery, legacyOriginalUrl = url, watermarkText = watermark)
        }
        // Other deliveries fetch original metadata. originalAssetMetadata rejects a non-200 status
        // or incomplete headers, and download later checks the file against what it returns.
        val head = api.mapImageMetadata(guideId, ORIGINAL_PURPOSE, auth)
        val (etag, length, mime) = originalAssetMetadata(head.code(), head.headers())
        return ContentAssetSource(guideId, kind, etag, length, mime, delivery, watermarkText = watermark)
    }

    override suspend fun download(source: ContentAssetSource, token: String, current: () -> Boolean): ContentAssetFile =
        withContext(Dispatchers.IO) {
            val check = { if (!current()) throw CancellationException("Asset scope changed") }
            // The temp file is deleted on any failure below; otherwise it is left in place for the
            // caller.
            val file = File.createTempFile("route-asset-", ".tmp", application.cacheDir)
            try {
                when {
                    source.kind == ContentAssetExportKind.PDF ->
                        api.textGuide(source.guideId, ExplicitAuthToken(token)).use { writeAssetBody(it, file, check) }
                    source.delivery == MapAssetDelivery.LEGACY -> {
                        // Legacy URLs are fetched with a plain client and no account token, and a
                        // missing URL makes requireNotNull throw.
                        val request = Request.Builder().url(requireNotNull(source.legacyOriginalUrl)).build()
                        legacyClient.newCall(request).execute().use { response ->
                            if (response.code != 200) throw assetHttpFailure(response.code)
                            writeAssetBody(response.body ?: throw assetHttpFailure(response.code), file, check)
                        }
                    }
                    else -> {
                        val response = api.mapImage(source.guideId, ORIGINAL_PURPOSE, ExplicitAuthToken(token))
                        val body = response.body()
                        if (!response.isSuccessful || body == null) throw assetHttpFailure(response.code())
                        body.use { writeAssetBody(it, file, check) }
                    }
                }
                check()
                val inspected = ContentAssetFileVerifier.inspect(source, file)
                // An authenticated original must be the revision its metadata promised.
                if ((source.revisionSha256 != null && inspected.sha256 != source.revisionSha256) ||
                    (source.expectedBytes != null && inspected.bytes != source.expectedBytes)
                ) throw ContentAssetExportFailure("原文件已更新，请重新保存")
                inspected
            } catch (error: Throwable) {
                // Removes the partial temp file before rethrowing, including on cancellation.
                file.delete()
                throw error
            }
        }

    override suspend fun save(file: ContentAssetFile, destination: String, current: () -> Boolean): ContentAssetSaveReceipt =
        withContext(Dispatchers.IO) {
            val check = { if (!current()) throw CancellationException("Asset scope changed") }
            // The watermarked temp file is deleted in finally whether or not the write succeeds,
            // and the input file is left alone.
            val marked = ContentAssetWatermark.render(application, file, check)
            try {
                val uri = Uri.parse(destination)
                // Mode "wt" truncates the document so no earlier content survives past the new
                // bytes, and the copy is capped like a download.
                val resolver = application.contentResolver
                (resolver.openOutputStream(uri, "wt") ?: throw ContentAssetExportFailure("无法写入所选位置，请重新选择"))
                    .use { output -> marked.file.inputStream().use { copyAssetBytes(it, BoundedAssetOutput(output, check), MAX_ASSET_EXPORT_BYTES, check) } }
                // The saved document is read back and must match the watermarked file exactly.
                val written = ContentAssetFileVerifier.digest(
                    resolver.openInputStream(uri) ?: throw ContentAssetExportFailure("文件保存后无法校验，请重新保存"),
                    check,
                )
                // Both size and SHA-256 must match; for example, the right length with a different
                // digest still fails.
                if (written != (marked.bytes to marked.sha256)) throw ContentAssetExportFailure("文件保存后校验失败，请重新保存")
                ContentAssetSaveReceipt(marked.bytes, marked.sha256, marked.width, marked.height, marked.pages)
            } finally {
                marked.file.delete()
            }
        }

    /**
     * Best-effort delete of the picked document: runCatching swallows any provider error, so
     * callers never see a failure.
     */
    override suspend fun removeDestination(destination: String) {
        withContext(Dispatchers.IO) {
            runCatching { DocumentsContract.deleteDocument(application.contentResolver, Uri.parse(destination)) }
        }
    }

    private companion object {
        const val ORIGINAL_PURPOSE = "original"
        /**
         * Built lazily on first use and shared by every instance of the class.
         */
        val legacyClient by lazy { OkHttpClient() }
    }
}
