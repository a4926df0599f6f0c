/*
 * Drives the offline download page for one route and publishes an OfflineDownloadPageState through
 * a StateFlow: it loads the package manifest when the user is entitled, tracks which package items
 * are toggled, and runs the download. initialize must run first, because it captures the page
 * token and the route and guide ids. Later calls compare the account source's current token with
 * that captured token to notice sign-out or an account switch. A download resolves the account,
 * then downloadWithOneVersionRetry gets or reuses a manifest, checks reuse, map delivery and
 * storage, and passes a URL-fetching lambda to OfflinePackageDownloader. Every outcome goes
 * through reportOutcome, which updates state, refreshes the stored-package summary and shows
 * feedback.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import com.talvedor.lushu.android.core.network.BackendCredentialScope
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory
import com.talvedor.lushu.android.core.network.DownloadPackageManifestMapper
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.matchesDownloadRoute
import com.talvedor.lushu.android.core.network.resolveDownloadUrl
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import com.talvedor.lushu.android.features.routedetail.assets.RouteAssetMapper
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * The network calls are suspend function parameters so they can be replaced. deliveryRequest and
 * fileRequest default to application-bound implementations, while manifestRequest has no default
 * and must be passed in.
 */
class OfflineDownloadViewModel internal constructor(
    application: Application,
    internal val accountSource: OfflineDownloadAccountSource,
    private val deliveryRequest: suspend () -> BackendResponse = deliveryRequestDefault(application),
    private val fileRequest: suspend (String, ExplicitAuthToken?) -> ResponseBody = fileRequestDefault(application),
    private val manifestRequest: suspend (Int, String?) -> BackendResponse
) : AndroidViewModel(application) {

    /**
     * The single-argument form wires the live account source and the default manifest request, and
     * leaves the delivery and file requests on their defaults.
     */
    constructor(application: Application) : this(
        application = application,
        accountSource = LiveOfflineDownloadAccountSource(application),
        manifestRequest = manifestRequestDefault(application)
    )

    /**
     * Wi-Fi status and free bytes are read once at construction. Title and entitlement stay empty
     * and false until initialize copies them in.
     */
    internal val _state = MutableStateFlow(
        OfflineDownloadPageState(
            routeTitle = "",
            isEntitled = false,
            items = emptyList(),
            wifiConnected = currentWifiConnected(application),
            deviceFreeBytes = currentDeviceFreeBytes()
        )
    )
    val state: StateFlow<OfflineDownloadPageState> = _state

    /**
     * Only the first initialize call takes effect. Later calls are ignored even when they pass a
     * different route or entitlement.
     */
    private var initialized = false
    /**
     * Holds the token captured by initialize, with blank tokens stored as null. download refuses
     * to start when this is null or no longer equals the account source's token.
     */
    private var pageToken: String? = null
    private var routeId: Int = 0
    private var guideId: Int = 0
    /**
     * The manifest cache is used only on the first download attempt, and only when its token
     * matches the account token and its timestamp is inside the reuse window. reportOutcome clears
     * the manifest and its token after a version change, a missing entitlement or an expired
     * login.
     */
    internal var cachedManifest: AppDownloadPackageManifestDTO? = null
    internal var cachedManifestToken: String? = null
    internal var cachedManifestAtMs: Long = 0
    /**
     * Each refresh takes the next value of this counter, which lets overlapping refreshes drop
     * their stale results.
     */
    private val localDownloadGeneration = AtomicLong(0)

    fun initialize(routeId: Int, guideId: Int, routeTitle: String, isEntitled: Boolean) {
        if (initialized) return
        initialized = true
        // A blank token becomes null here, so a later download reports LoginExpired instead of
        // sending an empty credential.
        pageToken = accountSource.token()?.takeIf { it.isNotBlank() }
        this.routeId = routeId
        this.guideId = guideId
        _state.value = _state.value.copy(routeTitle = routeTitle, isEntitled = isEntitled)
        refreshLocalDownload()
        // Without entitlement no manifest is requested, so items stay empty; the local download
        // summary is still refreshed.
        if (isEntitled) loadManifest(routeId)
    }

    private fun refreshLocalDownload() {
        viewModelScope.launch { refreshLocalDownloadAndAwait() }
    }

    internal suspend fun refreshLocalDownloadAndAwait() {
        // For example, if refresh A takes generation 1 and refresh B takes 2, and A finishes last,
        // get() returns 2 and A's result is discarded.
        val generation = localDownloadGeneration.incrementAndGet()
        // The route id is copied before the IO switch so the store query uses one consistent
        // value. signedIn below is true only when the current token is non-null and equals the
        // captured page token.
        val routeId = routeId
        val localDownload = withContext(Dispatchers.IO) {
            offlineLocalDownloadFor(
                packages = OfflineDownloadedPackageStore.list(getApplication()),
                routeId = routeId,
                currentAccountKey = accountSource.boundKey(),
                signedIn = accountSource.token().let { it != null && it == pageToken },
                nowMillis = System.currentTimeMillis()
            )
        }
        // Only the most recent refresh may publish its result.
        if (generation == localDownloadGeneration.get()) {
            _state.update { it.copy(localDownload = localDownload) }
        }
    }

    /**
     * Ignored while a download runs so the selection cannot change mid-transfer. A successful
     * toggle clears any earlier download issue.
     */
    fun toggle(kind: OfflinePackageItemKind) {
        if (_state.value.isDownloading) return
        _state.value = _state.value.toggled(kind).copy(downloadIssue = null)
    }

    /**
     * Does nothing before initialize. loadManifest also ignores the call while a load is already
     * in flight.
     */
    fun retryManifest() {
        if (initialized) loadManifest(routeId)
    }

    fun categoriesForDownload(): Set<DownloadPackageFileCategory> = _state.value.categoriesToDownload()

    fun download() {
        val current = _state.value
        if (current.isDownloading) return
        val token = pageToken
        // The token is checked synchronously, before any state changes, so a signed-out or
        // switched account gets LoginExpired feedback without entering the downloading state.
        if (token == null || accountSource.token() != token) {
            reportOutcome(OfflinePackageDownloadResult.LoginExpired)
            return
        }
        val categories = categoriesForDownload()
        // An empty selection returns silently, with no state change and no feedback.
        if (categories.isEmpty()) return
        // Snapshots the route's lifecycle generation. If the lock's generation moves on, for
        // example because the route's stored package was removed, the checks below throw
        // CancellationException instead of reporting a result.
        val routeGeneration = OfflinePackageLifecycleLock.routeGeneration(routeId)
        // isDownloading is set before launching so a second tap returns early at the isDownloading
        // check.
        _state.value = _state.value.copy(
            isDownloading = true,
            downloadProgress = OfflineDownloadProgress(preparing = true),
            downloadIssue = null
        )
        viewModelScope.launch {
            try {
                val resolution = resolveOfflineDownloadAccount(accountSource, token)
                // Only a Ready account proceeds to the network. The other resolutions map straight
                // to a failure message or to LoginExpired.
                val result = when (resolution) {
                    is OfflineAccountResolution.Ready ->
                        downloadWithOneVersionRetry(categories, resolution.account, routeGeneration)
                    OfflineAccountResolution.InvalidPhone -> OfflinePackageDownloadResult.Failure(
                        "没能确认你的登录账号，请重新登录后再下载"
                    )
                    OfflineAccountResolution.ProfileUnavailable -> OfflinePackageDownloadResult.Failure(
                        "暂时没能确认你的账号，请稍后再试"
                    )
                    OfflineAccountResolution.SignedOut -> OfflinePackageDownloadResult.LoginExpired
                }
                // Throwing here is rethrown by the first catch, so no outcome or feedback is
                // shown; the finally block still resets the downloading flags.
                if (!OfflinePackageLifecycleLock.routeGenerationIsCurrent(routeId, routeGeneration)) {
                    throw CancellationException("离线线路已被用户删除")
                }
                // If the token changed while the download ran, any result, including success, is
                // reported as LoginExpired.
                reportOutcome(
                    if (accountSource.token() != token) OfflinePackageDownloadResult.LoginExpired else result
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other exception becomes one generic retry failure, with the error's details
                // discarded.
                reportOutcome(OfflinePackageDownloadResult.Failure("下载没成功，点击重试"))
            } finally {
                // Runs on every path, including cancellation, so the page never stays stuck in the
                // downloading state.
                _state.value = _state.value.copy(isDownloading = false, downloadProgress = null)
            }
        }
    }

    /**
     * Makes at most two attempts; return@repeat moves on to the next one. An attempt is retried
     * when the manifest version changed, when the first map-delivery check did not match, or when
     * a legacy map fetch failed and delivery is now authenticated. If both attempts end that way,
     * the final "content just updated" failure is returned.
     */
    internal suspend fun downloadWithOneVersionRetry(
        categories: Set<DownloadPackageFileCategory>,
        account: OfflineDownloadAccount,
        routeGeneration: Long
    ): OfflinePackageDownloadResult {
        var hdMap = MapAssetDelivery.LEGACY
        // Once set, this stays true for the second attempt, which then fails unless delivery
        // reports AUTHENTICATED.
        var requireAuthenticatedMap = false
        // One speed meter is shared by both attempts so the transfer rate continues across a
        // retry.
        val speedMeter = OfflineSpeedMeter()
        repeat(2) { attempt ->
            if (!OfflinePackageLifecycleLock.routeGenerationIsCurrent(routeId, routeGeneration)) {
                throw CancellationException("离线线路已被用户删除")
            }
            if (!accountSource.isCurrent(account)) return OfflinePackageDownloadResult.LoginExpired
            // A manifest loaded for the same token within the last two minutes is reused on the first attempt.
            val cachedManifest = this.cachedManifest?.takeIf { attempt == 0 && cachedManifestToken == account.token && System.currentTimeMillis() - cachedManifestAtMs < MANIFEST_REUSE_WINDOW_MS }
            val manifestOutcome = cachedManifest?.let { ManifestOutcome(it) } ?: fetchManifestOutcome(routeId, account.token)
            // A missing manifest returns the outcome's mapped failure, or a generic failure when
            // the outcome carries none, such as an unmapped error code.
            val manifest = manifestOutcome.manifest ?: return manifestOutcome.failure ?: OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
            // Checked again here because a cached manifest skips the route check inside
            // fetchManifestOutcome.
            if (!manifest.matchesDownloadRoute(routeId)) return OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
            if (!accountSource.isCurrent(account)) return OfflinePackageDownloadResult.LoginExpired
            if (!OfflinePackageLifecycleLock.routeGenerationIsCurrent(routeId, routeGeneration)) {
                throw CancellationException("离线线路已被用户删除")
            }
            val selected = OfflinePackageLayout.selectForDownload(manifest.files, categories)
            // If the selected files for this manifest version and account are already stored, the
            // method returns AlreadyCurrent without any file transfer.
            val reusable = OfflinePackageReuse.canReuse(
                context = getApplication(),
                routeId = routeId,
                expectedGuideId = guideId,
                manifestVersion = manifest.version,
                files = selected,
                accountKey = account.key,
                signedIn = accountSource.token() != null,
                sessionStillCurrent = { accountSource.isCurrent(account) }
            )
            if (!OfflinePackageLifecycleLock.routeGenerationIsCurrent(routeId, routeGeneration)) {
                throw CancellationException("离线线路已被用户删除")
            }
            if (reusable) return OfflinePackageDownloadResult.AlreadyCurrent

            val needsHdMap = selected.any { it.category == DownloadPackageFileCategory.HD_MAP }
            // The delivery request is made only when an HD map file is selected. Otherwise hdMap
            // is UNKNOWN, which is rejected only when an HD map is needed.
            hdMap = if (needsHdMap) {
                RouteAssetMapper.securityResponse(deliveryRequest()).mapAssetDelivery
            } else MapAssetDelivery.UNKNOWN
            if (!accountSource.isCurrent(account)) return OfflinePackageDownloadResult.LoginExpired
            if (needsHdMap) {
                if (hdMap == MapAssetDelivery.UNKNOWN) {
                    return OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
                }
                if (requireAuthenticatedMap && hdMap != MapAssetDelivery.AUTHENTICATED) {
                    return OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
                }
                requireAuthenticatedMap = requireAuthenticatedMap || hdMap == MapAssetDelivery.AUTHENTICATED
                // A mismatch on the first attempt retries with a freshly fetched manifest, because
                // the cache is used only on attempt 0. A mismatch on the second attempt fails.
                if (!offlineMapDeliveryMatches(selected, routeId, hdMap)) {
                    if (attempt == 0) {
                        return@repeat
                    }
                    return OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
                }
            }

            // Sizes come from the download plan. A null sum makes the attempt fail with the
            // invalid-size message, or a generic one if the policy has no message for it.
            val totalBytes = sumOfflineBytesOrNull(
                OfflinePackageLayout.plan(selected).map { it.dto.sizeBytes }
            ) ?: return OfflinePackageDownloadResult.Failure(
                OfflineStoragePolicy.message(OfflineStorageCheck.InvalidSize)
                    ?: "下载没成功，点击重试"
            )
            // Excludes this route's existing package, so the sizes of other routes are counted
            // alongside the new one.
            val otherRoutesBytes = sumOfflineBytesOrNull(
                OfflineDownloadedPackageStore.list(getApplication())
                    .filter { it.routeId != routeId }
                    .map { it.totalBytes }
            ) ?: return OfflinePackageDownloadResult.Failure(
                OfflineStoragePolicy.message(OfflineStorageCheck.InvalidSize)
                    ?: "下载没成功，点击重试"
            )
            // A non-null message from the policy means the download is blocked and is returned as
            // the failure text.
            val storageCheck = OfflineStoragePolicy.check(
                newBytes = totalBytes,
                otherRoutesBytes = otherRoutesBytes,
                deviceFreeBytes = currentDeviceFreeBytes()
            )
            OfflineStoragePolicy.message(storageCheck)?.let {
                return OfflinePackageDownloadResult.Failure(it)
            }
            if (!accountSource.isCurrent(account)) return OfflinePackageDownloadResult.LoginExpired

            val proofScope = BackendCredentialScope()
            val publicPackageUrls = selected
                .filter { it.path.startsWith("https://", ignoreCase = true) }
                .map { it.resolveDownloadUrl() }
                .toSet()
            val tokenBoundUrls = selected
                .filter { OfflinePackageLayout.requiresAccountToken(it.path, routeId, guideId) }
                .map { it.resolveDownloadUrl() }
                .toSet()
            // Token-bound URLs whose path is an absolute https link are removed. For example, a
            // token-bound file at an https path lands in both sets, so apiRelativePath is false
            // for it.
            val authenticatedRelativeUrls = tokenBoundUrls - publicPackageUrls
            // Under LEGACY delivery, the HD map URLs are collected so that a failed fetch of one
            // of them can be detected after the download.
            val forceHdMapAuthentication = needsHdMap && hdMap == MapAssetDelivery.LEGACY
            val legacyHdMapUrls = if (forceHdMapAuthentication) selected
                .filter { it.category == DownloadPackageFileCategory.HD_MAP }
                .map { it.resolveDownloadUrl() }
                .toSet() else emptySet()
            var legacyMapRequestFailed = false
            // Each URL gets its own explicit token from proofScope before fileRequest runs.
            // Cancellation passes through untouched, while other errors on a legacy HD map URL set
            // the flag and are rethrown so the downloader still sees the failure.
            val download: suspend (String) -> ResponseBody = download@{ url ->
                val authenticatedRequest = try {
                    val explicitToken = proofScope.fileAuth(
                        url = url,
                        capturedToken = account.token,
                        apiRelativePath = url in authenticatedRelativeUrls
                    )
                    fileRequest(url, explicitToken)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (url in legacyHdMapUrls) legacyMapRequestFailed = true
                    throw error
                }
                authenticatedRequest
            }
            // Progress callbacks convert a null total to 0 and push the new progress into state
            // while the transfer runs.
            val result = OfflinePackageDownloader.download(
                context = getApplication(),
                routeId = routeId,
                routeTitle = _state.value.routeTitle,
                guideId = guideId,
                manifest = manifest,
                selectedFiles = selected,
                adopted = account.key,
                accountStillCurrent = { accountSource.isCurrent(account) },
                routeGeneration = routeGeneration,
                onProgress = { downloaded, total ->
                    val progress = offlineTransferProgress(
                        doneBytes = downloaded,
                        totalBytes = total ?: 0L,
                        bytesPerSecond = speedMeter.update(downloaded)
                    )
                    _state.update { it.copy(downloadProgress = progress) }
                },
                downloadUrl = download
            )
            // A version change moves to the next attempt, which fetches a fresh manifest. On the
            // second attempt it falls through to the final failure.
            if (result == OfflinePackageDownloadResult.ManifestVersionChanged) return@repeat
            // A failed legacy map request may mean the server switched to authenticated delivery; check once and retry.
            if (attempt == 0 && needsHdMap && hdMap == MapAssetDelivery.LEGACY && legacyMapRequestFailed &&
                (result is OfflinePackageDownloadResult.Failure || result == OfflinePackageDownloadResult.NoEntitlement)
            ) {
                // Delivery is asked once more. Only AUTHENTICATED triggers a retry that requires
                // authenticated maps; any other answer returns the original result.
                val refreshedDelivery = RouteAssetMapper.securityResponse(deliveryRequest()).mapAssetDelivery
                if (!accountSource.isCurrent(account)) return OfflinePackageDownloadResult.LoginExpired
                when (refreshedDelivery) {
                    MapAssetDelivery.AUTHENTICATED -> {
                        requireAuthenticatedMap = true
                        return@repeat
                    }
                    else -> return result
                }
            }
            return result
        }
        // Reached only when both attempts ended by moving on to the next attempt.
        return OfflinePackageDownloadResult.Failure("这条线路的内容刚更新过，请稍后再试")
    }

    /**
     * When both fields are null, the caller substitutes a generic retry failure.
     */
    internal class ManifestOutcome(
        val manifest: AppDownloadPackageManifestDTO?,
        val failure: OfflinePackageDownloadResult? = null
    )

    /**
     * Applies the outcome to state, starts a local-download refresh and shows one feedback
     * message. The version-change, no-entitlement and login-expired outcomes also clear the
     * manifest cache so the next download fetches again.
     */
    private fun reportOutcome(result: OfflinePackageDownloadResult) {
        _state.update { it.afterDownloadOutcome(result) }
        refreshLocalDownload()
        when (result) {
            is OfflinePackageDownloadResult.Success -> {
                OperationFeedbackCenter.show("下载完成", OperationFeedbackType.Success)
            }
            OfflinePackageDownloadResult.AlreadyCurrent -> {
                OperationFeedbackCenter.show("内容已下载，无需重复下载", OperationFeedbackType.Success)
            }
            is OfflinePackageDownloadResult.Failure -> {
                OperationFeedbackCenter.show(result.message, OperationFeedbackType.Error)
            }
            OfflinePackageDownloadResult.ManifestVersionChanged -> {
                cachedManifest = null
                cachedManifestToken = null
                OperationFeedbackCenter.show("内容已更新，请重试下载", OperationFeedbackType.Warning)
            }
            OfflinePackageDownloadResult.NoEntitlement -> {
                cachedManifest = null
                cachedManifestToken = null
                OperationFeedbackCenter.show("解锁本线路后才能下载离线内容", OperationFeedbackType.Warning)
            }
            OfflinePackageDownloadResult.LoginExpired -> {
                cachedManifest = null
                cachedManifestToken = null
                OperationFeedbackCenter.show("登录已过期，请重新登录后再下载", OperationFeedbackType.Warning)
            }
        }
    }

    /**
     * Ignored while a load runs. Otherwise it clears items, manifest files and both issues before
     * loading with the page token captured now, then refreshes the local download summary once
     * loading finishes.
     */
    private fun loadManifest(routeId: Int) {
        if (_state.value.isLoadingManifest) return
        _state.value = _state.value.copy(
            isLoadingManifest = true,
            items = emptyList(),
            manifestFiles = emptyList(),
            manifestIssue = null,
            downloadIssue = null
        )
        val token = pageToken
        viewModelScope.launch {
            loadManifestStep(token, this@OfflineDownloadViewModel, routeId)
            refreshLocalDownload()
        }
    }

    /**
     * A manifest for another route becomes a generic failure. A server error code maps through
     * offlineErrorAction to NoEntitlement or LoginExpired; any other action, or a missing code,
     * leaves failure null. Non-cancellation exceptions become a generic failure, and cancellation
     * is rethrown.
     */
    internal suspend fun fetchManifestOutcome(routeId: Int, token: String?): ManifestOutcome {
        return try {
            when (val result = DownloadPackageManifestMapper.manifest(manifestRequest(routeId, token))) {
                is NativeReadResult.Success -> if (result.value.matchesDownloadRoute(routeId)) {
                    ManifestOutcome(result.value)
                } else {
                    ManifestOutcome(
                        null,
                        OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
                    )
                }
                is NativeReadResult.Failure -> ManifestOutcome(
                    null,
                    when (result.error.code?.let(::offlineErrorAction)) {
                        OfflineErrorAction.StopNoEntitlement -> OfflinePackageDownloadResult.NoEntitlement
                        OfflineErrorAction.StopLoginExpired -> OfflinePackageDownloadResult.LoginExpired
                        else -> null
                    }
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ManifestOutcome(
                null,
                OfflinePackageDownloadResult.Failure("下载没成功，点击重试")
            )
        }
    }

}
