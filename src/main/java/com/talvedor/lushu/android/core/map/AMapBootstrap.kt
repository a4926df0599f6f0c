/*
 * Caches two flags that initialize reads: whether the manifest carries a non-blank key, and
 * whether consent is stored. Both are false until the first call.
 */
package com.talvedor.lushu.android.core.map

import android.content.Context
import android.content.pm.PackageManager
import com.talvedor.lushu.android.core.config.PrivacyConsentStore

/**
 * 地图 SDK 的启用条件：清单里配置了 AMap key，且用户已同意隐私政策。
 * [initialize] 在展示地图前读取两者；之后 [isReady] 与 [unavailableReason] 按最近一次读取作答。
 */
object AMapBootstrap {
    private const val API_KEY_META = "com.amap.api.v2.apikey"

    @Volatile private var keyConfigured = false
    @Volatile private var privacyAgreed = false

    fun initialize(context: Context) {
        val app = context.applicationContext
        // A NameNotFoundException, missing metadata or a blank value all count as no key.
        keyConfigured = try {
            @Suppress("DEPRECATION")
            !app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(API_KEY_META).isNullOrBlank()
        } catch (missing: PackageManager.NameNotFoundException) {
            false
        }
        privacyAgreed = PrivacyConsentStore.isAccepted(app)
    }

    fun isReady(): Boolean = keyConfigured && privacyAgreed

    /** 空串表示地图可用。 */
    fun unavailableReason(): String = MapUnavailableCopy.reason(keyConfigured, privacyAgreed)
}
