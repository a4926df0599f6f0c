/*
 * Maps a profile JSON element into UserProfileEditData, trying several alternative key names for
 * each field.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

object ProfileEditMapper {
    /**
     * A missing nickname or phone becomes an empty string, while a missing avatar stays null;
     * otherwise the avatar URL passes through ImageVariantSelector.normalizeUrl.
     */
    fun user(data: JsonElement?): UserProfileEditData = UserProfileEditData(
        nickname = JsonUtils.string(data, "nickname", "nickName").orEmpty(),
        avatarURL = JsonUtils.string(data, "avatarUrl", "avatarURL", "headImg", "headIcon")
            ?.let { ImageVariantSelector.normalizeUrl(it) },
        phone = JsonUtils.string(data, "mobile", "phone", "phoneNumber").orEmpty(),
    )
}
