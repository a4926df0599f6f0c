/*
 * Loads and updates the user's editable profile over the network, passing the caller's token
 * explicitly on every request. Reads go through ApiClient.service and writes through
 * ApiClient.mutationService. Any unsuccessful response is turned into an IllegalStateException via
 * error(), so callers get either mapped data or an exception.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application

import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class ApiProfileEditSource(
    private val application: Application,
) : ProfileEditSource {
    override suspend fun user(
        token: String,
    ): UserProfileEditData {
        val response = ApiClient.service(application).userInfoDetail(
            auth = ExplicitAuthToken(token),
        )
        if (!response.isSuccess) {
            // Throws with the server's display message, so ProfileEditMapper only ever receives
            // data from successful responses.
            error(response.displayMessage)
        }
        return ProfileEditMapper.user(response.data)
    }

    /**
     * Returns nothing: success is signalled only by not throwing.
     */
    override suspend fun saveNickname(
        nickname: String,
        token: String,
    ) {
        val response = ApiClient.mutationService(application).updateMyProfile(
            body = buildJsonObject {
                // The JSON body carries only the nickname field.
                put("nickname", nickname)
            },
            auth = ExplicitAuthToken(token),
        )
        if (!response.isSuccess) {
            error(response.displayMessage)
        }
    }

    override suspend fun uploadAvatar(
        jpeg: ByteArray,
        token: String,
    ): UserProfileEditData {
        // The bytes are sent as-is under form field "file" with a fixed filename and the
        // image/jpeg type, so the caller must already supply JPEG data.
        val body: MultipartBody.Part = MultipartBody.Part.createFormData(
            name = "file",
            filename = "avatar.jpg",
            body = jpeg.toRequestBody("image/jpeg".toMediaType()),
        )
        val uploadResponse = ApiClient.mutationService(application).uploadHeadIcon(
            file = body,
            auth = ExplicitAuthToken(token),
        )
        if (!uploadResponse.isSuccess) {
            error("图片上传失败，请重新选择图片")
        }

        // The upload response's data is not used. The profile is fetched again so the returned
        // data includes the new avatar. If this fetch fails, the upload has already succeeded,
        // which is why it gets its own message.
        val refreshedResponse = ApiClient.service(application).userInfoDetail(
            auth = ExplicitAuthToken(token),
        )
        if (!refreshedResponse.isSuccess) {
            error("头像已上传，但资料没能刷新，请重新进入页面")
        }
        return ProfileEditMapper.user(refreshedResponse.data)
    }
}
