/*
 * Suspending calls that load the profile, save a nickname and upload a JPEG avatar, each given a
 * token.
 */
package com.talvedor.lushu.android.features.profile

interface ProfileEditSource {
    suspend fun user(token: String): UserProfileEditData
    suspend fun saveNickname(nickname: String, token: String)
    suspend fun uploadAvatar(jpeg: ByteArray, token: String): UserProfileEditData
}
