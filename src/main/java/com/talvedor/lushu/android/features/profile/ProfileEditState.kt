/*
 * UI state for profile editing; loading starts true, so a fresh state shows loading until data
 * arrives.
 */
package com.talvedor.lushu.android.features.profile

data class ProfileEditState(
    val nickname: String = "",
    val avatarURL: String? = null,
    val phone: String = "",
    val loading: Boolean = true,
    val saving: Boolean = false,
    val uploadingAvatar: Boolean = false,
    val message: String? = null,
)
