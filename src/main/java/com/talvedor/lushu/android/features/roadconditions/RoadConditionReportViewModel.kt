/*
 * Holds the form state for a road-condition report and carries it through image uploads to final
 * submission. Screen edits go through the update methods into a single StateFlow. Each added image
 * gets its own coroutine, which re-encodes the image as JPEG, uploads it and writes the remote
 * path or an error back into the entry with the same URI. submit checks the form, then sends the
 * text, the type and the collected paths, and any outcome text stays in message until
 * consumeMessage clears it.
 */
package com.talvedor.lushu.android.features.roadconditions

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.media.ImageUploadPolicy
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class RoadConditionReportViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(RoadConditionReportState())
    val state: StateFlow<RoadConditionReportState> = _state

    fun updateTitle(value: String) {
        // take silently cuts longer input, such as a paste, so the title never exceeds MAX_TITLE
        // characters.
        _state.update { it.copy(title = value.take(MAX_TITLE)) }
    }

    fun updateContent(value: String) {
        _state.update { it.copy(content = value.take(MAX_CONTENT)) }
    }

    fun selectType(type: RoadReportType) {
        _state.update { it.copy(type = type) }
    }

    fun addImages(uris: List<Uri>) {
        // Duplicates are matched by URI string, both within the new batch and against images
        // already held. For example, with 2 images held and 3 new distinct URIs, remaining is 1,
        // so only the first new URI is added and uploaded.
        val known = _state.value.images.map { it.uri.toString() }.toSet()
        val remaining = (MAX_IMAGES - _state.value.images.size).coerceAtLeast(0)
        val additions = uris.distinctBy { it.toString() }
            .filterNot { known.contains(it.toString()) }
            .take(remaining)
        if (additions.isEmpty()) return
        // Each new entry is added to state before its upload starts, so the upload result always
        // has an entry to match.
        _state.update { it.copy(images = it.images + additions.map(::RoadReportImage), message = null) }
        additions.forEach(::uploadImage)
    }

    fun removeImage(uri: Uri) {
        // If an upload is still running for this URI, its later state update finds no matching
        // entry, so that result is dropped.
        _state.update { it.copy(images = it.images.filterNot { image -> image.uri == uri }) }
    }

    fun retryImage(uri: Uri) {
        // The entry is marked uploading and its old error is cleared before the relaunch, so the
        // screen shows progress right away.
        _state.update {
            it.copy(images = it.images.map { image ->
                if (image.uri == uri) image.copy(uploading = true, error = null) else image
            })
        }
        uploadImage(uri)
    }

    fun submit() {
        val current = _state.value
        // The checks run in order, and the first one that fails sets its message and returns
        // without starting a request.
        if (current.title.isBlank()) {
            _state.update { it.copy(message = "请填写标题") }
            return
        }
        if (current.content.isBlank()) {
            _state.update { it.copy(message = "请填写补充描述") }
            return
        }
        if (!current.canSubmit) {
            _state.update { it.copy(message = "请等待图片上传完成或移除失败图片") }
            return
        }
        // submitting is set before the coroutine starts, so the screen can block a second submit
        // while the request is in flight.
        _state.update { it.copy(submitting = true, message = null) }
        viewModelScope.launch {
            val result = runCatching {
                val snapshot = _state.value
                val service = ApiClient.mutationService(getApplication())
                // Images without a remotePath are skipped by mapNotNull rather than failing the
                // submission.
                val imagePaths = snapshot.images.mapNotNull { it.remotePath }
                val response = service.submitRoadCondition(
                    RoadConditionReportRequest.body(
                        title = snapshot.title,
                        content = snapshot.content,
                        type = snapshot.type,
                        imagePaths = imagePaths
                    )
                )
                // error throws, so a server-side failure ends in the same runCatching failure
                // branch as a network exception.
                if (!response.isSuccess) error(response.displayMessage)
            }
            val error = result.exceptionOrNull()
            _state.update {
                if (error == null) {
                    // On success the entered fields are kept, and submitted is set for the screen
                    // to act on.
                    it.copy(submitting = false, submitted = true, message = "感谢分享，审核通过后将展示")
                } else {
                    it.copy(submitting = false, message = error.userVisibleMessage("提交失败，请重试"))
                }
            }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun uploadImage(uri: Uri) {
        viewModelScope.launch {
            val result = runCatching {
                // Reading and re-encoding run on the IO dispatcher. Any exception thrown there
                // surfaces through runCatching as this image's error.
                val bytes = withContext(Dispatchers.IO) { makeReportJpeg(uri) }
                val part = MultipartBody.Part.createFormData(
                    "file",
                    "road-condition.jpg",
                    bytes.toRequestBody("image/jpeg".toMediaType())
                )
                val service = ApiClient.mutationService(getApplication())
                val response = service.uploadRoadConditionImage(part)
                if (!response.isSuccess) error("图片上传失败，请重新选择图片")
                // An upload counts as successful only when a non-empty path can be read from the
                // response data.
                response.data.uploadedPath() ?: error("图片上传结果缺少文件路径")
            }
            val error = result.exceptionOrNull()
            val remotePath = result.getOrNull()
            // Entries are matched by URI, so only the image this coroutine uploaded is updated.
            _state.update { current ->
                current.copy(images = current.images.map { image ->
                    if (image.uri != uri) image
                    else if (error == null) {
                        image.copy(remotePath = remotePath, uploading = false, error = null)
                    } else {
                        image.copy(uploading = false, error = error.userVisibleMessage("上传失败"))
                    }
                })
            }
        }
    }

    private fun makeReportJpeg(uri: Uri): ByteArray {
        val original = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("无法读取图片")
        // The source metadata is validated before decoding, so a rejected file never becomes a
        // bitmap.
        ImageUploadPolicy.validateSource(ImageUploadPolicy.metadata(original))
        val bitmap = BitmapFactory.decodeByteArray(original, 0, original.size) ?: error("无法读取图片")
        val largest = max(bitmap.width, bitmap.height)
        // The longest edge is scaled down to MAX_IMAGE_EDGE while keeping the aspect ratio. For
        // example, 4000x3000 gives a ratio of 0.4 and a result of 1600x1200, while 1200x900 is
        // left unchanged.
        val resized = if (largest > MAX_IMAGE_EDGE) {
            val ratio = MAX_IMAGE_EDGE.toFloat() / largest
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true
            )
        } else {
            bitmap
        }
        val encoded = ByteArrayOutputStream().use { output ->
            resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            // The identity check stops the same bitmap from being recycled twice when no scaling
            // happened.
            if (resized !== bitmap) resized.recycle()
            bitmap.recycle()
            output.toByteArray().also {
                ImageUploadPolicy.validateEncoded(it)
            }
        }
        return encoded
    }

    // The upload result is either a bare path string or an object holding the path.
    private fun JsonElement?.uploadedPath(): String? {
        // A primitive is trimmed, and a blank result becomes null, which uploadImage then treats
        // as a missing path.
        if (this is JsonPrimitive) return content.trim().takeIf(String::isNotEmpty)
        // Otherwise the path is looked up under the listed keys.
        return JsonUtils.string(this, "filePath", "path", "url", "imgPath")
    }

    companion object {
        const val MAX_TITLE = 40
        const val MAX_CONTENT = 200
        const val MAX_IMAGES = 3
        const val MAX_IMAGE_EDGE = 1600
        const val JPEG_QUALITY = 86
    }
}
