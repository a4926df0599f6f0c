/*
 * Picks the text shown when the map is unavailable. A missing key takes precedence over missing
 * privacy consent.
 */
package com.talvedor.lushu.android.core.map

internal object MapUnavailableCopy {
    const val NOT_CONSENTED = "未开启地图服务"
    const val SDK_UNAVAILABLE = "地图暂时无法使用，请稍后再试"

    /** 未配置 key 时提示地图暂时无法使用；已配置但未同意隐私时提示服务未开启；
     *  否则返回空串。 */
    fun reason(keyConfigured: Boolean, privacyAgreed: Boolean): String = when {
        !keyConfigured -> SDK_UNAVAILABLE
        !privacyAgreed -> NOT_CONSENTED
        else -> ""
    }
}
