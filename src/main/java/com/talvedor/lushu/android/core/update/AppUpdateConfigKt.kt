/*
 * Chooses an update channel name from the installer package and the device manufacturer. It also
 * supplies, per channel, the native store deep link and the store package names that
 * AppUpdateConfig.linksFor combines into update links.
 */
@file:JvmName("AppUpdateConfigKt")

package com.talvedor.lushu.android.core.update

import java.util.Locale

/**
 * Lowest version code accepted as a real minimum; requiresUpdate ignores smaller
 * minimumSupportedVersionCode values.
 */
internal const val FIRST_VALID_VERSION_CODE = 1

fun preferredUpdateChannel(installerPackage: String, manufacturer: String): String {
    val installer = installerPackage.lowercase(Locale.ROOT)
    val brand = manufacturer.lowercase(Locale.ROOT)
    // Installer matches are checked before brand matches, so the installer wins. For example,
    // com.huawei.appmarket on a Xiaomi device gives "huawei".
    return when {
        installer == "com.tencent.android.qqdownloader" -> "tencent"
        installer in setOf("com.xiaomi.market", "com.xiaomi.mipicks") -> "xiaomi"
        installer == "com.hihonor.appmarket" -> "honor"
        installer == "com.huawei.appmarket" -> "huawei"
        installer == "com.bbk.appstore" -> "vivo"
        installer in setOf("com.heytap.market", "com.oppo.market") -> "oppo"
        // Brand checks are substring matches, so a manufacturer string containing "redmi" maps to
        // the Xiaomi channel.
        brand.contains("xiaomi") || brand.contains("redmi") -> "xiaomi"
        brand.contains("honor") -> "honor"
        brand.contains("huawei") -> "huawei"
        brand.contains("vivo") || brand.contains("iqoo") -> "vivo"
        brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") -> "oppo"
        else -> "official"
    }
}

internal fun nativeStoreUrlFor(channel: String): String = when (channel) {
    "honor" -> "honormarket://details?id=com.talvedor.lushu"
    "huawei" -> "appmarket://details?id=com.talvedor.lushu"
    "vivo" -> "vivomarket://details?id=com.talvedor.lushu&th_name=self_update"
    else -> "market://details?id=com.talvedor.lushu"
}

internal fun storePackagesFor(channel: String, installerPackage: String): List<String> {
    val candidates = when (channel) {
        "xiaomi" -> listOf("com.xiaomi.market", "com.xiaomi.mipicks")
        "honor" -> listOf("com.hihonor.appmarket")
        "huawei" -> listOf("com.huawei.appmarket")
        "vivo" -> listOf("com.bbk.appstore")
        "oppo" -> listOf("com.heytap.market", "com.oppo.market")
        "tencent" -> listOf("com.tencent.android.qqdownloader")
        else -> emptyList()
    }
    // A matching installer is moved to the front and distinct removes its later copy. For example,
    // "oppo" with com.oppo.market gives [com.oppo.market, com.heytap.market]. This comparison is
    // case-sensitive, unlike the lowercased one in preferredUpdateChannel.
    return (listOfNotNull(installerPackage.takeIf { it in candidates }) + candidates).distinct()
}
