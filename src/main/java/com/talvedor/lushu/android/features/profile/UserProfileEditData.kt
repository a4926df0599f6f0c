/*
 * Holds the editable profile fields; avatarURL is the only optional one.
 */
package com.talvedor.lushu.android.features.profile

data class UserProfileEditData(
    val nickname: String,
    val avatarURL: String?,
    val phone: String,
)
