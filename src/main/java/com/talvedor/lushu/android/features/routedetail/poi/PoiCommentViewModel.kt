/*
 * Backs the Poi comment screen: it keeps the draft text and the picked images in one StateFlow,
 * uploads each image as soon as it is added, and then posts the comment with the file paths the
 * server returned. Each public action first asks the session gate for a request. Uploads and the
 * submit carry that request and drop their result unless it is still current when they finish.
 * Uploads run one at a time behind a mutex, and each one re-encodes the picture as an upright,
 * downscaled JPEG of at most 2,000,000 bytes on the IO dispatcher.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.media.ImageUploadPolicy
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.tripplans.CreationSession
import com.talvedor.lushu.android.features.tripplans.TripPlanCreationSessionGate

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * readToken is passed to the session gate, so a test can supply tokens without TokenStore.
 */
internal class PoiCommentViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken,
    )

    /**
     * Every begin() result used below is checked again with isCurrent after each suspension point,
     * so work started under one token never writes state after the gate has moved on.
     */
    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow(PoiCommentState())
    /**
     * Only serializes the body of uploadImage, so images picked together still upload one after
     * another.
     */
    private val uploadMutex = Mutex()
    val state: StateFlow<PoiCommentState> = _state

    fun updateContent(value: String) {
        // A null request makes the edit a silent no-op, unlike the image and submit actions, which
        // show a message.
        session.begin() ?: return
        _state.update { snapshot ->
            if (snapshot.submitting) {
                snapshot
            } else {
                // Clearing clientRequestId means the next submit of changed text gets a fresh id,
                // while resubmitting an unchanged draft after a failure reuses the old one.
                snapshot.copy(content = PoiCommentRequest.limitContent(value), clientRequestId = null)
            }
        }
    }

    fun addImages(uris: List<Uri>) {
        if (_state.value.submitting) return
        val request = session.begin()
        if (request == null) {
            _state.update {
                it.copy(message = "账号有变化，请返回后重新打开留言页。")
            }
            return
        }
        // Images are deduplicated by URI string, both within the batch and against those already
        // in the list.
        val existing = _state.value.images.mapTo(mutableSetOf()) { it.uri.toString() }
        val unique = uris.distinctBy { it.toString() }
            .filter { it.toString() !in existing }
        // For example, with 7 images held and 5 new unique URIs, capacity is 2, so only the first
        // two are kept and the rest are dropped without a message.
        val capacity = (MAX_IMAGES - _state.value.images.size).coerceAtLeast(0)
        val newImages = unique.take(capacity).map { uri ->
            PoiCommentImage(
                id = java.util.UUID.randomUUID().toString(),
                uri = uri,
            )
        }
        if (newImages.isEmpty()) return
        _state.update { it.copy(images = it.images + newImages, clientRequestId = null, message = null) }
        // Each new image gets its own launched upload, but the mutex makes them run in order.
        newImages.forEach { uploadImage(it, request) }
    }

    fun removeImage(id: String) {
        if (_state.value.submitting) return
        // Removing an image does not stop its upload, and a later result finds no matching id in
        // the map, so the state stays unchanged.
        session.begin() ?: return
        _state.update { snapshot ->
            snapshot.copy(images = snapshot.images.filterNot { it.id == id }, clientRequestId = null)
        }
    }

    fun retryImage(id: String) {
        if (_state.value.submitting) return
        val request = session.begin()
        if (request == null) {
            _state.update {
                it.copy(message = "账号有变化，请返回后重新打开留言页。")
            }
            return
        }
        val image = _state.value.images.firstOrNull {
            // Only images that failed can be retried. An unknown id or an image still in progress
            // returns here.
            it.id == id && it.error != null
        } ?: return
        _state.update { snapshot ->
            snapshot.copy(
                images = snapshot.images.map {
                    if (it.id == id) it.copy(uploading = true, error = null) else it
                },
            )
        }
        uploadImage(image, request)
    }

    fun submit(pointId: String) {
        val request = session.begin()
        if (request == null) {
            _state.update {
                it.copy(message = "账号有变化，请返回后重新打开留言页。")
            }
            return
        }
        val current = _state.value
        if (current.content.isBlank()) {
            _state.update { it.copy(message = "请输入留言内容") }
            return
        }
        if (!current.canSubmit) {
            _state.update { it.copy(message = "请等待图片上传完成或移除失败图片") }
            return
        }
        // Reuses the id kept from an earlier failed attempt at the same draft, so repeated taps
        // send the same clientRequestId.
        val clientId = current.clientRequestId ?: java.util.UUID.randomUUID().toString()
        // By this point canSubmit has passed, so every image should have a remotePath.
        // requireNotNull throws if one does not.
        val paths = current.images.map { requireNotNull(it.remotePath) }
        val body = PoiCommentRequest.body(pointId, current.content, paths, clientId)
        // submitting is set before launching, which freezes edits, image changes and retries until
        // the outcome arrives.
        _state.update {
            it.copy(clientRequestId = clientId, submitting = true, message = null)
        }
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication())
                    .submitPoiComment(body, ExplicitAuthToken(request.token))
                if (!response.isSuccess) {
                    throw BackendFailureException(response.code, response.displayMessage)
                }
            }
            val ownsResult = session.isCurrent(request)
            val error = result.exceptionOrNull()
            // kotlinx's CancellationException is this same Java type. runCatching catches it, so
            // it is filtered here to leave state untouched when the scope is cancelled.
            if (!ownsResult || error is CancellationException) return@launch
            _state.update {
                if (error == null) {
                    it.copy(
                        submitting = false,
                        submitted = true,
                        message = "感谢分享，留言审核通过后可见",
                    )
                } else {
                    it.copy(
                        submitting = false,
                        message = error.userVisibleMessage("留言提交失败"),
                    )
                }
            }
        }
    }

    /**
     * Clears the one-shot message once it has been shown.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun uploadImage(image: PoiCommentImage, request: CreationSession) {
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                uploadMutex.withLock {
                    // Checked again after waiting for the mutex, because the request may have gone
                    // stale while earlier uploads ran.
                    if (!session.isCurrent(request)) {
                        throw IllegalStateException("账号有变化，这次操作没有完成")
                    }
                    // Decoding and re-encoding read the whole file and work on bitmaps, so they
                    // run off the main thread.
                    val bytes = withContext(Dispatchers.IO) { makeCommentJpeg(image.uri) }
                    // A third check follows the slow encode, so no bytes are sent under a stale
                    // token.
                    if (!session.isCurrent(request)) {
                        throw IllegalStateException("账号有变化，这次操作没有完成")
                    }
                    val part = MultipartBody.Part.createFormData(
                        name = "file",
                        filename = "poi-comment.jpg",
                        body = bytes.toRequestBody("image/jpeg".toMediaType()),
                    )
                    val response = ApiClient.mutationService(getApplication())
                        .uploadPoiCommentImage(part, ExplicitAuthToken(request.token))
                    if (!response.isSuccess) {
                        throw BackendFailureException(
                            response.code,
                            if (response.code == 22805) {
                                "图片暂时无法保存，请稍后重试"
                            } else {
                                "图片没传上去，请换一张或稍后重试"
                            },
                        )
                    }
                    uploadedPath(response.data)
                        ?: throw IllegalStateException("图片上传结果缺少文件路径")
                }
            }
            // A stale request or a cancelled upload leaves the image entry as it is, still marked
            // as uploading if it was.
            val ownsResult = session.isCurrent(request)
            val error = result.exceptionOrNull()
            if (!ownsResult || error is CancellationException) return@launch
            _state.update { snapshot ->
                snapshot.copy(
                    images = snapshot.images.map { current ->
                        if (current.id != image.id) current
                        else if (error == null) {
                            // getOrThrow cannot throw here because error is null.
                            current.copy(
                                uploading = false,
                                remotePath = result.getOrThrow(),
                                error = null,
                            )
                        } else {
                            current.copy(
                                uploading = false,
                                error = error.userVisibleMessage("图片上传失败"),
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * A bare string result is trimmed, and blank becomes null. For example, "  a/b.jpg " gives
     * "a/b.jpg". Any other shape is handed to JsonUtils.string with the listed candidate keys. A
     * null result makes uploadImage fail with a missing-path error.
     */
    private fun uploadedPath(data: JsonElement?): String? = when (data) {
        is JsonPrimitive -> data.content.trim().takeIf { it.isNotEmpty() }
        else -> JsonUtils.string(data, "filePath", "path", "url", "imgPath")
    }

    private fun makeCommentJpeg(uri: Uri): ByteArray {
        val application = getApplication<Application>()
        // The whole file is read into memory once, and the same bytes feed validation, decoding
        // and EXIF reading.
        val input = application.contentResolver.openInputStream(uri)
            ?.use { it.readBytes() }
            ?: throw IllegalStateException("无法读取图片")
        // The source is validated from its metadata before any bitmap is decoded.
        ImageUploadPolicy.validateSource(ImageUploadPolicy.metadata(input))
        val bitmap = BitmapFactory.decodeByteArray(input, 0, input.size)
            ?: throw IllegalStateException("无法读取图片")
        // EXIF is optional. Any failure to read it is logged with only the exception class and
        // treated as normal orientation.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(input))
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
        }.getOrElse { error ->
            Log.w("PoiCommentImage", "Optional EXIF unavailable: ${error.javaClass.simpleName}")
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose and transverse are a horizontal flip followed by a 270° or 90° rotation.
            // postScale and postRotate apply in call order.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postScale(-1f, 1f); matrix.postRotate(270f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postScale(-1f, 1f); matrix.postRotate(90f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // Normal or unknown orientations leave the matrix as identity and skip the copy. Otherwise
        // the rotated copy replaces the original, which is recycled.
        val oriented = if (matrix.isIdentity) {
            bitmap
        } else {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { bitmap.recycle() }
        }
        val longEdge = max(oriented.width, oriented.height)
        // The long edge is capped at 1600 px with the aspect ratio kept. For example, 4000×3000
        // gives a ratio of 0.4 and a result of 1600×1200. Each side is at least 1.
        val scaled = if (longEdge > 1600) {
            val ratio = 1600f / longEdge
            Bitmap.createScaledBitmap(
                oriented,
                (oriented.width * ratio).toInt().coerceAtLeast(1),
                (oriented.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            oriented
        }
        val output = ByteArrayOutputStream().use { stream ->
            var quality = 86
            // Lower the quality step by step until the encoded image fits the size limit.
            do {
                // The stream is reset so that each attempt measures only its own encoding.
                stream.reset()
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                    throw IllegalStateException("图片编码失败")
                }
                quality -= 8
            } while (stream.size() > 2_000_000 && quality >= 54)
            // The identity check stops the oriented bitmap from being recycled twice when no
            // scaling happened.
            if (scaled !== oriented) scaled.recycle()
            oriented.recycle()
            stream.toByteArray()
        }
        ImageUploadPolicy.validateEncoded(output)
        // Even the lowest quality can still be too large, and then this require throws
        // IllegalArgumentException, which the upload reports as a failure.
        require(output.size <= 2_000_000) { "图片处理后超过 2MB，请选择更小的图片" }
        return output
    }

    companion object {
        const val MAX_CONTENT_LENGTH = 200
        /**
         * Caps the image list in addImages.
         */
        const val MAX_IMAGES = 9
        private const val MAX_IMAGE_EDGE = 1600
        private const val DESIGN_MAX_IMAGE_BYTES = 2_000_000
        private const val JPEG_QUALITY = 86
        private const val MIN_JPEG_QUALITY = 54
    }
}
