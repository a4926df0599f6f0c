/*
 * Backs a profile editing screen: it loads the user's nickname, avatar URL and phone, lets the
 * user edit and save the nickname, and uploads a picked image as a new avatar. Each network
 * operation begins a request through AccountListRequestGate and checks isCurrent before and after
 * each suspension, so a superseded request writes nothing. load records the request token in
 * pageToken, and edits, saves and uploads go ahead only while that token still matches. Otherwise
 * the whole state is reset with a message asking the user to reopen the page.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.media.ImageUploadPolicy
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProfileEditViewModel internal constructor(
    application: Application,
    private val source: ProfileEditSource,
    private val readToken: () -> String?
) : AndroidViewModel(application) {
    /**
     * Supplies the API-backed source and the shared token store's reader to the internal
     * constructor, which accepts any source and reader.
     */
    constructor(application: Application) : this(
        application, ApiProfileEditSource(application), TokenStore.shared(application)::readToken
    )
    private val _state = MutableStateFlow(ProfileEditState())
    val state: StateFlow<ProfileEditState> = _state
    /**
     * Holds the session token the page was loaded with. It is null before the first load and after
     * rejectChangedSession.
     */
    private var pageToken: String? = null
    private val requests = AccountListRequestGate(readToken)

    fun load(preserveNickname: Boolean = false) {
        // A repeat load is skipped once a nickname is shown. During the first load the nickname is
        // still empty, so a second call starts a fresh request.
        if (_state.value.loading && _state.value.nickname.isNotEmpty()) return
        // A reload would supersede a running save or upload and leave its flag set.
        if (_state.value.saving || _state.value.uploadingAvatar) return
        // When the gate yields no request, the page is reset instead of loading.
        val request = requests.begin() ?: return rejectChangedSession()
        pageToken = request.token
        _state.value = _state.value.copy(loading = true, message = null)
        viewModelScope.launch {
            // Checked before the first suspension as well, so a launch already superseded by
            // another begin does nothing.
            if (!requests.isCurrent(request)) return@launch
            try {
                val data = source.user(request.token)
                if (!requests.isCurrent(request)) return@launch
                _state.value = _state.value.copy(
                    nickname = if (preserveNickname) _state.value.nickname else data.nickname,
                    avatarURL = data.avatarURL,
                    phone = data.phone,
                    loading = false
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                if (requests.isCurrent(request)) {
                    _state.value = _state.value.copy(
                        loading = false,
                        message = e.userVisibleMessage("资料加载失败")
                    )
                }
            }
        }
    }

    fun updateNickname(value: String) {
        if (!pageSessionCurrent()) return rejectChangedSession()
        // Input is cut to 20 UTF-16 units, so a 25-character paste keeps its first 20.
        _state.value = _state.value.copy(nickname = value.take(20))
    }

    fun save() {
        if (!pageSessionCurrent()) return rejectChangedSession()
        // Only the trimmed value is sent; the state keeps what the user typed.
        val nickname = _state.value.nickname.trim()
        if (nickname.isEmpty()) {
            _state.value = _state.value.copy(message = "请填写昵称")
            return
        }
        // Runs after the empty check, so an empty nickname still shows its prompt while an upload
        // is busy.
        if (_state.value.saving || _state.value.uploadingAvatar) return
        val request = beginCurrentPageRequest() ?: return
        // loading is cleared here because the new request supersedes any running load, whose
        // completion will no longer update the state.
        _state.value = _state.value.copy(saving = true, loading = false, message = null)
        viewModelScope.launch {
            if (!requests.isCurrent(request)) return@launch
            try {
                source.saveNickname(nickname, request.token)
                if (requests.isCurrent(request)) {
                    _state.value = _state.value.copy(saving = false, message = "资料已保存")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requests.isCurrent(request)) {
                    _state.value = _state.value.copy(
                        saving = false,
                        message = e.userVisibleMessage("保存失败，请稍后重试")
                    )
                }
            }
        }
    }

    fun uploadAvatar(uri: Uri) {
        if (!pageSessionCurrent()) return rejectChangedSession()
        if (_state.value.uploadingAvatar || _state.value.saving) return
        val request = beginCurrentPageRequest() ?: return
        _state.value = _state.value.copy(uploadingAvatar = true, loading = false, message = null)
        viewModelScope.launch {
            if (!requests.isCurrent(request)) return@launch
            try {
                // Reading and decoding the image run on the IO dispatcher, off the main thread.
                val bytes = withContext(Dispatchers.IO) { makeSquareAvatarJpeg(uri) }
                // The session may change while the image is prepared, so the request is checked
                // again before uploading.
                if (!requests.isCurrent(request)) return@launch
                val data = source.uploadAvatar(bytes, request.token)
                if (requests.isCurrent(request)) {
                    _state.value = _state.value.copy(
                        avatarURL = data.avatarURL,
                        phone = data.phone,
                        uploadingAvatar = false,
                        message = "头像上传成功"
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                if (requests.isCurrent(request)) {
                    _state.value = _state.value.copy(
                        uploadingAvatar = false,
                        message = error.userVisibleMessage("头像上传失败")
                    )
                }
            }
        }
    }

    /**
     * Accepts the new request only if it carries the token the page was loaded with. Otherwise the
     * page is reset and null is returned.
     */
    private fun beginCurrentPageRequest(): AccountListRequest? {
        val request = requests.begin()
        return if (request != null && request.token == pageToken) {
            request
        } else {
            rejectChangedSession(); null
        }
    }

    private fun pageSessionCurrent(): Boolean = pageToken != null && readToken() == pageToken

    private fun rejectChangedSession() {
        // The returned request is discarded; beginning it supersedes any request in flight, so
        // that request's isCurrent checks fail.
        requests.begin()
        pageToken = null
        // Replaces the whole state, so the old nickname, avatar and phone are dropped along with
        // any busy flags.
        _state.value = ProfileEditState(
            loading = false,
            message = "账号有变化，请返回后重新打开编辑资料。"
        )
    }

    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }

    // Center-crops the picked image to a square, scales it and encodes it as JPEG.
    private fun makeSquareAvatarJpeg(uri: Uri): ByteArray {
        // A null stream from the resolver becomes an error that uploadAvatar reports as its
        // failure message.
        val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use {
            it.readBytes()
        } ?: error("无法读取图片")
        // The source metadata is validated before the full bitmap is decoded.
        ImageUploadPolicy.validateSource(ImageUploadPolicy.metadata(bytes))
        val source = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) {
            "无法读取图片"
        }
        // For a 1200x800 image, side is 800 and the crop starts at x 200, y 0.
        val side = minOf(source.width, source.height)
        val cropped = Bitmap.createBitmap(
            source,
            (source.width - side) / 2,
            (source.height - side) / 2,
            side,
            side
        )
        // The crop is always resized to AVATAR_EDGE square with filtering, whether that enlarges
        // or shrinks it.
        val scaled = Bitmap.createScaledBitmap(cropped, AVATAR_EDGE, AVATAR_EDGE, true)
        // The bitmap helpers can return their input unchanged, so identity checks keep a bitmap
        // that is still in use from being recycled.
        if (cropped !== source && cropped !== scaled) cropped.recycle()
        if (source !== scaled) source.recycle()
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            scaled.recycle()
            val jpeg = output.toByteArray()
            // Validation of the encoded bytes throws inside the coroutine, and uploadAvatar's
            // catch turns that into its failure message.
            ImageUploadPolicy.validateEncoded(jpeg)
            jpeg
        }
    }

    private companion object {
        const val AVATAR_EDGE = 512
        const val JPEG_QUALITY = 90
    }
}
