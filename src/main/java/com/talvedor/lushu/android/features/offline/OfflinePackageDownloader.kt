/*
 * Downloads the files chosen from a route's offline manifest into a fresh temp directory, checks
 * each against its declared size and SHA-256, then moves the whole set into a new version
 * directory under the route and saves a package record. downloadOnIo drives a run: it plans the
 * files route-first and calls downloadWithRetries for each one. That calls downloadOneFile, which
 * sends HTTP errors through httpOutcome and offlineErrorAction to get an outcome. A route
 * generation that no longer matches ends the run as a cancellation, and the account is checked
 * before, between files and at commit. The move and the record write happen together under the
 * lifecycle lock, and a non-cancellable finally cleans up leftovers.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import com.talvedor.lushu.android.core.network.BackendResponse
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.HttpException

/** 单个文件最多的下载尝试次数。 */
internal const val OFFLINE_FILE_MAX_ATTEMPTS = 4

/**
 * 文件重试的基准退避（ms），第 attempt 次（0 起始）退避 = 基准 × 2^attempt。
 * 可变，便于调小以免真等待。
 */
internal var OFFLINE_RETRY_BACKOFF_MS: Long = 800L

/**
 * Business code in an error envelope that offlineErrorAction turns into RefetchManifest, which the
 * downloader reports as ManifestVersionChanged.
 */
internal const val OFFLINE_MANIFEST_VERSION_CHANGED_CODE = 23302
/**
 * User-facing texts carried in Failure results; the checksum text is also used for a size mismatch
 * and for an oversized response.
 */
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
    // Both listed codes map to the same refetch action; codes listed nowhere here and not in the
    // token-expired set give null, and httpOutcome then decides by HTTP status.
    OFFLINE_MANIFEST_VERSION_CHANGED_CODE, 23303 -> OfflineErrorAction.RefetchManifest
    23304 -> OfflineErrorAction.RetryLater
    23301 -> OfflineErrorAction.StopBadRequest
    10033 -> OfflineErrorAction.StopNoEntitlement
    in AppConfig.TOKEN_EXPIRED_CODES -> OfflineErrorAction.StopLoginExpired
    else -> null
}

/** 有界指数退避：baseMillis × 2^attempt（attempt 截到 0..4）。 */
internal fun offlineRetryDelayMillis(attempt: Int, baseMillis: Long = OFFLINE_RETRY_BACKOFF_MS): Long {
    // The exponent is clamped so a large attempt cannot overflow the shift; with the 800 ms base,
    // attempts 0, 1 and 2 wait 800, 1600 and 3200 ms, and any attempt of 4 or more waits 12800 ms.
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
 * UUID.toString() writes lowercase hex, so version names made by the downloader pass this check.
 */
internal fun isOfflineStorageVersion(name: String): Boolean = OFFLINE_STORAGE_VERSION.matches(name)

/**
 * 包目录：storageVersionDir 缺失 → 线路目录本身；是 UUID → 线路目录下的版本子目录；
 * 否则（含路径穿越形式）→ null。
 */
internal fun offlinePackageDir(context: Context, pkg: OfflineDownloadedPackage): File? {
    val storageVersion = pkg.storageVersionDir
    // A record with no storageVersionDir keeps its files directly in the route directory.
    return when {
        storageVersion == null -> offlineRouteDir(context, pkg.routeId)
        isOfflineStorageVersion(storageVersion) -> File(offlineRouteDir(context, pkg.routeId), storageVersion)
        else -> null
    }
}

/** 把清单里选中的文件下到暂存目录，校验后整体换入线路目录并写下包记录。 */
internal object OfflinePackageDownloader {
    /**
     * Used only by httpOutcome to pull the code field out of an error body; unknown keys are
     * ignored so extra envelope fields do not fail the parse.
     */
    private val envelopeJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 线路在下载期间被删除（代际变化）时以取消结束。 */
    fun ensureRouteStillWanted(routeId: Int, routeGeneration: Long) {
        // Throwing CancellationException instead of returning a result lets it pass through
        // downloadOneFile's rethrow and end the coroutine, while downloadOnIo's finally still
        // cleans up.
        if (!OfflinePackageLifecycleLock.routeGenerationIsCurrent(routeId, routeGeneration)) {
            throw CancellationException("离线线路已被用户删除")
        }
    }

    /**
     * Switches to the IO dispatcher and supplies the real collaborators: a mover that creates the
     * destination's parent and renames the directory, and
     * OfflineDownloadedPackageStore::saveCommitted as the record writer.
     */
    suspend fun download(
        context: Context,
        routeId: Int,
        routeTitle: String,
        guideId: Int?,
        manifest: AppDownloadPackageManifestDTO,
        selectedFiles: List<AppDownloadPackageFileDTO>,
        adopted: String,
        accountStillCurrent: () -> Boolean,
        routeGeneration: Long,
        onProgress: (fileBytes: Long, totalBytes: Long?) -> Unit,
        downloadUrl: suspend (url: String) -> ResponseBody,
    ): OfflinePackageDownloadResult = withContext(Dispatchers.IO) {
        runDownloadOnIo(
            context, routeId, routeTitle, guideId, manifest, selectedFiles, adopted, accountStillCurrent,
            routeGeneration, onProgress, downloadUrl, { src, dst -> dst.parentFile?.mkdirs(); src.renameTo(dst) },
            OfflineDownloadedPackageStore::saveCommitted,
        )
    }

    /**
     * Does blocking file and network work in the calling context. Any early return or throw after
     * the temp directory exists still runs the finally cleanup. The mover and record writer are
     * parameters, so the commit step can be driven with other implementations.
     */
    suspend fun downloadOnIo(
        context: Context,
        routeId: Int,
        routeTitle: String,
        expectedGuideId: Int?,
        manifest: AppDownloadPackageManifestDTO,
        files: List<AppDownloadPackageFileDTO>,
        accountKey: String,
        accountSessionStillCurrent: () -> Boolean,
        expectedRouteGeneration: Long,
        onProgress: (fileBytes: Long, totalBytes: Long?) -> Unit,
        fetch: suspend (url: String) -> ResponseBody,
        moveDirectory: (src: File, dst: File) -> Boolean,
        persistRecord: (Context, OfflineDownloadedPackage) -> Boolean,
    ): OfflinePackageDownloadResult {
        ensureRouteStillWanted(routeId, expectedRouteGeneration)
        // Checked before planning, so a stale session never creates a temp directory.
        if (!accountSessionStillCurrent()) return OfflinePackageDownloadResult.Failure(OFFLINE_MSG_ACCOUNT_CHANGED)
        // The route file goes first, so a wrong route or a lost entitlement stops before the bulk.
        val plan = OfflinePackageLayout.plan(files).withIndex().sortedWith(RouteFirstComparator<Any>()).map { it.value }
        // A package without a route file cannot be verified later, so it fails before any
        // download.
        if (plan.none { it.role == OfflineFileRole.ROUTE }) return OfflinePackageDownloadResult.Failure(OFFLINE_MSG_GENERIC_FAILURE)
        // May be null; it is passed unchanged to every onProgress call.
        val totalBytes = sumOfflineBytesOrNull(plan.map { it.dto.sizeBytes })
        // A new random version per run means the download never writes into the directory of a
        // package that is already stored.
        val storageVersion = UUID.randomUUID().toString()
        val tempDir = prepareDownloadTempDir(context, routeId, storageVersion)
            ?: return OfflinePackageDownloadResult.Failure(OFFLINE_MSG_GENERIC_FAILURE)
        // Set only when the directory was moved but the record could not be saved; the finally
        // passes them to the cleanup.
        var uncommittedFinal: DetachedOfflineRoute? = null
        var uncommittedFinalPath: File? = null
        try {
            val routeCheck = OutcomeRouteCheck(routeId, expectedRouteGeneration)
            var doneBytes = 0L
            // Reports zero first so the total is known before the first byte arrives.
            onProgress(0L, totalBytes)
            for (planned in plan) {
                // doneBytes holds the sizes of finished files, so with 3 MB done and 1 MB of the
                // current file read, this reports 4 MB.
                val outcome = downloadWithRetries(planned, tempDir, fetch, routeCheck) { fileBytes ->
                    onProgress(doneBytes + fileBytes, totalBytes)
                }
                // Each non-Saved outcome returns at once and abandons the remaining files; the
                // temp directory is then removed by the finally.
                when (outcome) {
                    OneFileOutcome.Saved -> Unit
                    OneFileOutcome.VersionChanged -> return OfflinePackageDownloadResult.ManifestVersionChanged
                    OneFileOutcome.NoEntitlement -> return OfflinePackageDownloadResult.NoEntitlement
                    OneFileOutcome.LoginExpired -> return OfflinePackageDownloadResult.LoginExpired
                    is OneFileOutcome.Failed -> return OfflinePackageDownloadResult.Failure(outcome.message)
                }
                // Adding the declared size is exact, because downloadOneFile only returns Saved
                // when the file length equals sizeBytes.
                doneBytes += planned.dto.sizeBytes
                onProgress(doneBytes, totalBytes)
                // Checked after every file, so an account switch stops the run before the next
                // file is fetched.
                if (!accountSessionStillCurrent()) return OfflinePackageDownloadResult.Failure(OFFLINE_MSG_ACCOUNT_CHANGED)
            }
            // The package must describe this route and guide, with an access snapshot to read by.
            val routeFile = File(tempDir, plan.first { it.role == OfflineFileRole.ROUTE }.local)
            // A null result, or a guide id that differs when one was expected, means the access
            // snapshot cannot be trusted, and the user is asked to refresh access.
            val verified = OfflineAccessSnapshotParser.verifiedRoute(routeFile.readText(), routeId)
                ?.takeIf { expectedGuideId == null || it.guideId == expectedGuideId }
                ?: return OfflinePackageDownloadResult.Failure(OFFLINE_MSG_ACCESS_UPDATE)
            // A route file whose snapshot says not entitled ends with NoEntitlement even though
            // every file downloaded.
            if (!verified.access.entitled) return OfflinePackageDownloadResult.NoEntitlement
            // Written inside the temp directory so the index moves with the files in one rename.
            File(tempDir, OFFLINE_INDEX_FILE_NAME).writeText(
                OfflinePackageIndexCodec.encode(
                    OfflinePackageIndex(OFFLINE_PACKAGE_FORMAT_VERSION, routeId, manifest.version, manifest.generatedAt, plan.map { it.toIndexEntry() }),
                ),
            )
            // stats groups the planned files by category name; two files of 100 and 200 bytes in
            // one category give count 2 and 300 bytes. offeredKinds is built from all manifest
            // files, not only the selected plan.
            val pkg = OfflineDownloadedPackage(
                routeId = routeId,
                routeTitle = routeTitle,
                version = manifest.version,
                files = plan.map { OfflineDownloadedFile(it.dto.category.name, it.dto.dayId, it.local, it.dto.sizeBytes, it.dto.checksum) },
                downloadedAtEpochMillis = System.currentTimeMillis(),
                formatVersion = OFFLINE_PACKAGE_FORMAT_VERSION,
                generatedAt = manifest.generatedAt,
                accountKey = accountKey,
                access = verified.access,
                stats = plan.groupBy { it.dto.category.name }.map { (category, rows) ->
                    OfflineCategoryStat(category, rows.size, rows.sumOf { it.dto.sizeBytes })
                },
                storageVersionDir = storageVersion,
                guideId = verified.guideId,
                offeredKinds = buildOfflinePackageItems(manifest.files).map { it.kind.name },
            )
            // Swap in and record under the lifecycle lock, so a deletion cannot slip in between.
            val committed = OfflinePackageLifecycleLock.withLock {
                // May throw inside the lock; the temp directory is then still in place and the
                // finally removes it.
                ensureRouteStillWanted(routeId, expectedRouteGeneration)
                if (!accountSessionStillCurrent()) return@withLock false
                val finalDir = File(offlineRouteDir(context, routeId), storageVersion)
                // A failed move returns false with nothing moved, so only the temp directory needs
                // cleanup.
                if (!moveDirectory(tempDir, finalDir)) return@withLock false
                // Flags the route while a moved directory has no confirmed record; the flag is
                // cleared on both paths below.
                OfflinePackageLifecycleLock.markRecordCommitUncertain(routeId)
                // An exception from the writer counts as not persisted, so the moved directory is
                // detached rather than left without a record.
                val persisted = try {
                    persistRecord(context, pkg)
                } catch (_: Exception) {
                    false
                }
                if (persisted) {
                    OfflinePackageLifecycleLock.clearRecordCommitUncertain(routeId)
                } else {
                    uncommittedFinalPath = finalDir
                    uncommittedFinal = OfflinePackageLifecycleLock.detachUncommittedDirectory(context, routeId, finalDir)
                    OfflinePackageLifecycleLock.clearRecordCommitUncertain(routeId)
                }
                persisted
            }
            // The account is checked again here to tell an account switch apart from a failed move
            // or write.
            if (!committed) {
                return if (accountSessionStillCurrent()) OfflinePackageDownloadResult.Failure(OFFLINE_MSG_GENERIC_FAILURE)
                else OfflinePackageDownloadResult.Failure(OFFLINE_MSG_ACCOUNT_CHANGED)
            }
            // The older version directory of this route is now an orphan.
            OfflinePackageLifecycleLock.cleanupOrphanedPackages(context)
            return OfflinePackageDownloadResult.Success(pkg)
        } finally {
            // NonCancellable lets the cleanup finish even when the run ends by cancellation, such
            // as the route-generation check throwing.
            withContext(NonCancellable) { cleanUpDownloadLeftovers(tempDir, uncommittedFinal, uncommittedFinalPath) }
        }
    }

    /**
     * Makes at most four attempts and returns any outcome that is not Failed at once. A Failed
     * outcome without retryable stops the loop. A retryable one is tried again, after a wait only
     * when backoff is set and more attempts remain. If IOException occurs every time, the waits
     * are 800, 1600 and 3200 ms, and the fourth failure is returned with no wait.
     */
    private suspend fun downloadWithRetries(
        planned: PlannedOfflineFile,
        tempDir: File,
        fetch: suspend (url: String) -> ResponseBody,
        routeCheck: () -> Unit,
        onFileBytes: (Long) -> Unit,
    ): OneFileOutcome {
        var last: OneFileOutcome = OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE)
        repeat(OFFLINE_FILE_MAX_ATTEMPTS) { attempt ->
            last = downloadOneFile(planned, tempDir, fetch, routeCheck, onFileBytes)
            val failed = last as? OneFileOutcome.Failed ?: return last
            if (!failed.retryable) return last
            if (failed.backoff && attempt < OFFLINE_FILE_MAX_ATTEMPTS - 1) delay(offlineRetryDelayMillis(attempt))
        }
        return last
    }

    /**
     * Streams into a .part file beside the target and renames it only after size and SHA-256 match
     * the manifest, so a target file is always a verified copy.
     */
    private suspend fun downloadOneFile(
        planned: PlannedOfflineFile,
        tempDir: File,
        fetch: suspend (url: String) -> ResponseBody,
        routeCheck: () -> Unit,
        onFileBytes: (Long) -> Unit,
    ): OneFileOutcome {
        val target = File(tempDir, planned.local)
        val raw = File(tempDir, planned.local + ".part")
        // A parent directory that cannot be created will not appear on retry, so the failure is
        // marked not retryable.
        if (target.parentFile?.let { it.isDirectory || it.mkdirs() } != true) return OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, retryable = false)
        return try {
            attemptDownloadOneFile(fetch, planned.dto, raw, onFileBytes, planned.dto.sizeBytes, routeCheck)
            // If the manifest says 1000 bytes and 999 arrive, the part file is deleted and a
            // checksum failure is returned; ignoreCase accepts the manifest checksum in either
            // case against the lowercase digest.
            if (raw.length() != planned.dto.sizeBytes || !sha256(raw).equals(planned.dto.checksum, ignoreCase = true)) {
                raw.delete()
                OneFileOutcome.Failed(OFFLINE_MSG_CHECKSUM_FAILURE)
            } else if (target.exists() && !target.delete() || !raw.renameTo(target)) {
                OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, retryable = false)
            } else {
                OneFileOutcome.Saved
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            raw.delete()
            // A partial file is deleted before the HTTP error is classified by its envelope.
            httpOutcome(error)
        } catch (_: OfflineResponseTooLarge) {
            raw.delete()
            OneFileOutcome.Failed(OFFLINE_MSG_CHECKSUM_FAILURE, retryable = false)
        } catch (_: IOException) {
            raw.delete()
            OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, backoff = true)
        } catch (_: IllegalArgumentException) {
            OneFileOutcome.Failed(OFFLINE_MSG_BAD_REQUEST, retryable = false)
        }
    }

    /** 按错误信封里的业务码处置；读不出码时 5xx 退避重试，其余 4xx 不再重试。 */
    private fun httpOutcome(error: HttpException): OneFileOutcome {
        // Any error while reading or decoding the body, including truncated JSON from a body
        // longer than the limit, leaves code null.
        val code = try {
            error.response()?.errorBody()?.use { body ->
                val source = body.source()
                source.request(MAX_ERROR_ENVELOPE_BYTES)
                // Reads at most 64 KiB; a shorter body is read in full, because buffer.size is
                // then the smaller value.
                val text = source.buffer.readUtf8(minOf(source.buffer.size, MAX_ERROR_ENVELOPE_BYTES))
                envelopeJson.decodeFromString(BackendResponse.serializer(), text).code
            }
        } catch (_: Exception) {
            null
        }
        return when (code?.let(::offlineErrorAction)) {
            OfflineErrorAction.RefetchManifest -> OneFileOutcome.VersionChanged
            OfflineErrorAction.RetryLater -> OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, backoff = true)
            OfflineErrorAction.StopBadRequest -> OneFileOutcome.Failed(OFFLINE_MSG_BAD_REQUEST, retryable = false)
            OfflineErrorAction.StopNoEntitlement -> OneFileOutcome.NoEntitlement
            OfflineErrorAction.StopLoginExpired -> OneFileOutcome.LoginExpired
            // No known business code: 5xx and 429 are retried with backoff, so 503 retries and 404
            // stops.
            null -> if (error.code() >= 500 || error.code() == 429) {
                OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, backoff = true)
            } else {
                OneFileOutcome.Failed(OFFLINE_MSG_GENERIC_FAILURE, retryable = false)
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads 64 KiB at a time, so large files are hashed without loading them whole.
        file.inputStream().use { input ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte gives a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
