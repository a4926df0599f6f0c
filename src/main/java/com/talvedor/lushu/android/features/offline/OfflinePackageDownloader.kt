package com.talvedor.lushu.android.features.offline

import android.content.Context

import com.talvedor.lushu.android.core.config.AppConfig

import java.io.File

/** 单个文件最多的下载尝试次数。 */
internal const val OFFLINE_FILE_MAX_ATTEMPTS = 4

/**
 * 文件重试的基准退避（ms），第 attempt 次（0 起始）退避 = 基准 × 2^attempt。
 * 可变，便于调小以免真等待。
 */
internal var OFFLINE_RETRY_BACKOFF_MS: Long = 800L

/**
 * offlineErrorAction also matches on this constant, so changing its value changes which code
 * triggers a manifest refetch.
 */
internal const val OFFLINE_MANIFEST_VERSION_CHANGED_CODE = 23302
internal const val OFFLINE_MSG_GENERIC_FAILURE = "下载没成功，点击重试"
internal const val OFFLINE_MSG_NO_ENTITLEMENT = "解锁本线路后才能下载离线内容"
internal const val OFFLINE_MSG_LOGIN_EXPIRED = "登录已过期，请重新登录后再下载"
internal const val OFFLINE_MSG_ACCOUNT_CHANGED = "账号有变化，请重新登录后再下载"
internal const val OFFLINE_MSG_ACCESS_UPDATE = "请联网打开线路详情，更新访问权限后再下载"
internal const val OFFLINE_MSG_BAD_REQUEST = "这份内容暂时无法下载，请稍后再试"
internal const val OFFLINE_MSG_CHECKSUM_FAILURE = "下载的文件不完整，请重新下载"

/** 复制文件时的缓冲区大小（字节）。 */
private const val COPY_BUFFER_BYTES = 64 * 1024

/** 错误信封解析的读取上限（字节）。 */
private const val MAX_ERROR_ENVELOPE_BYTES = 64 * 1024L

/** 下载进度上报最小间隔（System.nanoTime 单调时钟）：≤ ~5/s。 */
private const val PROGRESS_REPORT_INTERVAL_NANOS = 200_000_000L

/** storageVersion 必须是小写 UUID，防止坏值被当作文件系统路径段。 */
private val OFFLINE_STORAGE_VERSION = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

/** 包错误码 → 处置动作。未知码返回 null。 */
internal fun offlineErrorAction(code: Int): OfflineErrorAction? = when (code) {
    // Codes 23302 and 23303 both lead to a fresh manifest fetch. Neither of them stops the
    // download.
    OFFLINE_MANIFEST_VERSION_CHANGED_CODE, 23303 -> OfflineErrorAction.RefetchManifest
    23304 -> OfflineErrorAction.RetryLater
    23301 -> OfflineErrorAction.StopBadRequest
    10033 -> OfflineErrorAction.StopNoEntitlement
    in AppConfig.TOKEN_EXPIRED_CODES -> OfflineErrorAction.StopLoginExpired
    else -> null
}

/** 有界指数退避：baseMillis × 2^attempt（attempt 截到 0..4）。 */
internal fun offlineRetryDelayMillis(attempt: Int, baseMillis: Long = OFFLINE_RETRY_BACKOFF_MS): Long {
    // Attempt is clamped to 0..4, so the delay never exceeds base × 16. With 800 ms: attempt 0
    // gives 800, attempt 3 gives 6400, and attempt 9 or any higher value gives 12800. A negative
    // attempt gives the base delay.
    val exp = attempt.coerceIn(0, OFFLINE_FILE_MAX_ATTEMPTS)
    return baseMillis * (1L shl exp)
}

/** 离线包本地根目录：`<filesDir>/offline-packages`。 */
internal fun offlinePackagesRoot(context: Context): File = File(context.filesDir, "offline-packages")

/** 下载中暂存目录：`<filesDir>/offline-packages/.tmp`。 */
internal fun offlineTempRoot(context: Context): File = File(offlinePackagesRoot(context), ".tmp")

/** 单条线路的包目录：`<filesDir>/offline-packages/<routeId>/`。 */
internal fun offlineRouteDir(context: Context, routeId: Int): File = File(offlinePackagesRoot(context), routeId.toString())

/**
 * Only lowercase hex matches, so an uppercase UUID is rejected. The ^ and $ anchors stop "../" or
 * "/" from ever reaching a path segment.
 */
internal fun isOfflineStorageVersion(name: String): Boolean = OFFLINE_STORAGE_VERSION.matches(name)

/**
 * 包目录：storageVersionDir 缺失 → 线路目录本身；是 UUID → 线路目录下的版本子目录；
 * 否则（含路径穿越形式）→ null。
 */
internal fun offlinePackageDir(context: Context, pkg: OfflineDownloadedPackage): File? {
    val storageVersion = pkg.storageVersionDir
    return when {
        // A package without a version subdirectory lives directly in the route directory.
        storageVersion == null -> offlineRouteDir(context, pkg.routeId)
        isOfflineStorageVersion(storageVersion) -> File(offlineRouteDir(context, pkg.routeId), storageVersion)
        else -> null
    }
}
