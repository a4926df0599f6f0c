/*
 * Holds hand-drawn annotation strokes for one bound guide map, saves them in SharedPreferences
 * under the identity's storage prefix, and syncs them to the signed-in account. bind restores the
 * local content, dirty flag, record id and server timestamp. loadCloud then fetches account
 * records and either adopts the remote layer, raises a conflict, or uploads pending edits. Edits
 * flow through mutate or endEraseGesture into applyMutation, which checks the encoded size, writes
 * locally, marks the layer dirty and debounces syncNow. Each asynchronous step captures identity,
 * token and bind generation, and drops its result once sessionCurrent stops matching.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.InstallationIdStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Dependencies are passed as functions, so every call reads the current token and a fresh service
 * reference.
 */
class RouteMapAnnotationViewModel(
    application: Application,
    private val readToken: () -> String?,
    private val readApi: () -> PtlsApiService,
    private val mutationApi: () -> PtlsApiService,
) : AndroidViewModel(application) {
    /**
     * Single-argument constructor, the shape AndroidViewModel factories call; it takes the token
     * from TokenStore and the services from ApiClient.
     */
    @Suppress("unused")
    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken,
        readApi = { ApiClient.service(application) },
        mutationApi = { ApiClient.mutationService(application) },
    )

    /**
     * Keys per identity are storagePrefix plus content, dirty, id and serverUpdatedAt.
     */
    private val preferences = application.getSharedPreferences("route_map_annotations", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(RouteMapAnnotationState())
    val state: StateFlow<RouteMapAnnotationState> = _state

    /**
     * Exposes the conflict baseline timestamp to tests.
     */
    @VisibleForTesting
    internal val persistedServerBaseline: Double?
        get() = serverBaseline

    /**
     * Null until bind succeeds, or after a signed-in bind without a token; edits and syncs then do
     * nothing.
     */
    private var identity: RouteMapAnnotationIdentity? = null
    private var boundToken: String? = null
    /**
     * True once account records were fetched and reconciled for this binding; while it is false,
     * syncNow fetches instead of uploading.
     */
    private var cloudVerified = false
    /**
     * Local content not yet confirmed by the account; mirrored in preferences so it survives
     * restarts.
     */
    private var dirty = false
    private var annotationId: Long? = null
    /**
     * The updatedAt of the layer last adopted from or confirmed by the server; conflict checks
     * compare against it.
     */
    private var serverBaseline: Double? = null
    /**
     * Strokes from before an ongoing erase drag; while it is non-null, erasing only updates the
     * display.
     */
    private var eraseGestureStart: List<RouteMapAnnotationStroke>? = null
    /**
     * Snapshots of earlier stroke lists, capped at 30 by dropping the oldest.
     */
    private val undo = ArrayDeque<List<RouteMapAnnotationStroke>>()
    /**
     * Remote record behind the open conflict prompt, kept so that resolving uses it without
     * fetching again.
     */
    private var pendingConflict: RouteMapCloudRecord? = null
    /**
     * Incremented on each rebind, so coroutines started earlier can tell they are stale.
     */
    private var bindGeneration = 0L
    /**
     * Set when the conflict prompt is dismissed; uploads are held back until a retry or a
     * resolution.
     */
    private var conflictDeferred = false
    private var syncJob: Job? = null

    // 重新联网时，本机若有未同步的标注，就重新拉取账号里的标注
    private val connectivityManager =
        application.getSystemService(ConnectivityManager::class.java)
    /**
     * Registered on the default network at construction and unregistered in onCleared; both calls
     * tolerate a missing ConnectivityManager.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch {
                if (dirty && identity?.signedIn == true) loadCloud()
            }
        }
    }.also { connectivityManager?.registerDefaultNetworkCallback(it) }

    /**
     * Returns without any change when the config lacks image width or height. Example: a repeated
     * bind with the same guide, config and token is a no-op, while a new token resets verification
     * and loads from the cloud again.
     */
    fun bind(guideId: Int, config: RouteMapTileConfig, signedIn: Boolean) {
        // A blank token counts as no token.
        val token = readToken()?.takeIf(String::isNotBlank)
        val next = RouteMapAnnotationIdentity(
            guideId = guideId.toLong(),
            assetVersion = config.version.orEmpty(),
            imageWidth = config.imageWidth ?: return,
            imageHeight = config.imageHeight ?: return,
            signedIn = signedIn,
        )
        // 身份或 token 变了才重新绑定：取消进行中的同步，代际加一，让旧绑定下的任务结果作废
        if (identity == next && boundToken == token) return
        syncJob?.cancel()
        bindGeneration += 1
        boundToken = token
        pendingConflict = null
        cloudVerified = false
        conflictDeferred = false
        eraseGestureStart = null
        // Signed in but without a token there is no identity, so edits and syncs are ignored until
        // a later bind.
        if (signedIn && token == null) {
            identity = null
            _state.value = RouteMapAnnotationState(message = "请登录后查看账号里保存的标注")
            return
        }
        identity = next
        undo.clear()
        // A stored id of 0 means no server record, so only positive ids are restored.
        val restoredId = preferences.getLong("${next.storagePrefix}.id", 0L)
        annotationId = restoredId.takeIf { it > 0L }
        dirty = preferences.getBoolean("${next.storagePrefix}.dirty", false)
        // The baseline is stored as a string; an unparsable value gives no baseline.
        serverBaseline = preferences.getString("${next.storagePrefix}.serverUpdatedAt", null)?.toDoubleOrNull()
        val local = RouteMapAnnotationCodec.decode(preferences.getString("${next.storagePrefix}.content", null))
        _state.value = RouteMapAnnotationState(
            strokes = local?.strokes ?: emptyList(),
            syncState = if (!signedIn) {
                RouteMapAnnotationSyncState.LOCAL_ONLY
            } else if (dirty) {
                RouteMapAnnotationSyncState.SAVING
            } else {
                RouteMapAnnotationSyncState.IDLE
            },
        )
        if (signedIn) loadCloud()
    }

    // 协程跨过网络请求后，绑定可能已换成另一本或另一个人：
    // 比较绑定代际、绑定身份、绑定 token，最后再核对当前读到的 token
    private fun sessionCurrent(
        id: RouteMapAnnotationIdentity,
        token: String?,
        generation: Long,
    ): Boolean {
        // The final readToken check also catches a logout or token change made without a new bind.
        return bindGeneration == generation && identity == id && boundToken == token &&
            readToken()?.ifBlank { null } == token
    }

    private fun boundSessionCurrent(): Boolean {
        val current = identity ?: return false
        return sessionCurrent(current, boundToken, bindGeneration)
    }

    fun toggleAnnotation() {
        _state.value = _state.value.copy(isAnnotating = !_state.value.isAnnotating)
    }

    fun selectTool(tool: RouteMapEditTool) {
        _state.value = _state.value.copy(editTool = tool, isAnnotating = true)
    }

    fun setColor(color: String) {
        _state.value = _state.value.copy(color = color)
    }

    /**
     * Pen and marker widths are kept apart with their own ranges; with ERASER selected, the pen
     * width changes. Example: 40 for the marker becomes 32, and 1 for the pen becomes 2.
     */
    fun setWidth(width: Float) {
        _state.value = if (_state.value.editTool == RouteMapEditTool.MARKER) {
            _state.value.copy(markerWidth = width.coerceIn(8f, 32f))
        } else {
            _state.value.copy(penWidth = width.coerceIn(2f, 16f))
        }
    }

    fun setOpacity(opacity: Float) {
        _state.value = _state.value.copy(opacity = opacity.coerceIn(0.2f, 1f))
    }

    fun commit(stroke: RouteMapAnnotationStroke) {
        // A stroke needs at least two points, so single taps are dropped.
        if (stroke.points.size < 2) return
        mutate(_state.value.strokes + stroke)
    }

    fun eraseAt(point: RouteMapAnnotationPoint, threshold: Float) {
        val current = _state.value.strokes
        // Removes every stroke that has any point within threshold of the touch, comparing squared
        // distances. Example: with threshold 10, an offset of (6, 8) gives 100 <= 100, so that
        // stroke goes.
        val next = current.filterNot { stroke ->
            stroke.points.any { candidate ->
                val dx = candidate.x - point.x
                val dy = candidate.y - point.y
                dx * dx + dy * dy <= threshold * threshold
            }
        }
        // When nothing is hit, there is no undo entry and no save.
        if (next.size == current.size) return
        if (eraseGestureStart != null) {
            // 整道手势合并为一步撤销：拖动中只改显示，抬手时一次落账
            _state.value = _state.value.copy(strokes = next)
        } else {
            mutate(next)
        }
    }

    fun beginEraseGesture() {
        // Only the first call records the start, so repeated begins keep the original snapshot.
        if (eraseGestureStart == null) eraseGestureStart = _state.value.strokes
    }

    fun endEraseGesture() {
        val start = eraseGestureStart ?: return
        eraseGestureStart = null
        val current = _state.value.strokes
        // A gesture that removed nothing adds no undo entry.
        if (start == current) return
        // 落账方式和 mutate 一致：记账、过编码大小闸、落盘、排队同步
        undo.addLast(start)
        if (undo.size > 30) undo.removeFirst()
        // The start snapshot is already on the undo stack, so applyMutation is told not to treat
        // this as a fresh undo entry.
        applyMutation(current, recordUndo = false)
    }

    fun undo() {
        if (undo.isEmpty()) return
        // Undo applies the snapshot as a normal change: it is saved locally, marked dirty and
        // synced, and it pushes no new undo entry.
        applyMutation(undo.removeLast(), recordUndo = false)
    }

    fun clear() {
        // Clearing an empty map would only add a useless undo step.
        if (_state.value.strokes.isNotEmpty()) mutate(emptyList())
    }

    fun retrySync() {
        val current = identity ?: return
        if (!current.signedIn) return
        if (!boundSessionCurrent()) return
        // 已验证过账号：直接补传本地标注（延迟 0）。没验证过：先重新拉取账号里的标注
        if (cloudVerified) {
            scheduleSync(delayMillis = 0)
        } else {
            // “重试”是显式意图：清掉延后记录，拉取后冲突提示才能再弹出
            conflictDeferred = false
            loadCloud()
        }
    }

    // 接受远端时用开弹框时记下的那一份（pendingConflict），不重新拉取；
    // 落盘走统一入口 persistRemote，由它把身份字段改写成当前绑定的身份
    fun resolveConflictKeepRemote() {
        // Does nothing without a current session, a recorded conflict, or a remote layer to adopt.
        if (!boundSessionCurrent()) return
        val remote = pendingConflict ?: return
        val layer = remote.layer ?: return
        val id = pendingConflict?.id
        pendingConflict = null
        cloudVerified = true
        conflictDeferred = false
        persistRemote(layer, id)
    }

    fun resolveConflictOverwriteWithLocal() {
        // Keeping local needs no fetch; cloudVerified is set, so the immediate sync uploads
        // instead of reloading.
        if (!boundSessionCurrent() || pendingConflict == null) return
        pendingConflict = null
        cloudVerified = true
        conflictDeferred = false
        scheduleSync(delayMillis = 0)
    }

    // “暂不处理”只关弹框，不能误报已保存（标注可能只落在了本机）
    fun dismissConflictPrompt() {
        if (!boundSessionCurrent() || pendingConflict == null) return
        pendingConflict = null
        // The deferred flag together with FAILED keeps retrySync as the way forward; applyMutation
        // also holds back uploads while the flag is set.
        conflictDeferred = true
        _state.value = _state.value.copy(
            syncState = RouteMapAnnotationSyncState.FAILED,
            message = "标注已保存在本机，还没保存到账号；点这里再试一次",
        )
    }

    // 立即发出待同步的改动，不等防抖延迟
    fun flushSync() {
        if (!dirty) return
        val current = identity ?: return
        // A binding that is not signed in stays local, so flushing does nothing for it.
        if (current.signedIn && boundSessionCurrent()) scheduleSync(delayMillis = 0)
    }

    /**
     * Records the current strokes for undo before applying the change.
     */
    private fun mutate(next: List<RouteMapAnnotationStroke>) {
        if (!boundSessionCurrent()) return
        undo.addLast(_state.value.strokes)
        if (undo.size > 30) undo.removeFirst()
        applyMutation(next, recordUndo = true)
    }

    /**
     * Builds a fresh layer stamped with the current time, so every accepted edit changes
     * updatedAt.
     */
    private fun applyMutation(next: List<RouteMapAnnotationStroke>, recordUndo: Boolean) {
        if (!boundSessionCurrent()) return
        val current = identity ?: return
        val layer = buildLayer(current, next)
        val encoded = RouteMapAnnotationCodec.encode(layer)
        // 编码超过服务端上限时不落盘，并撤回本次改动记下的撤销项
        if (!RouteMapAnnotationCodec.isWithinServerLimit(encoded)) {
            if (recordUndo && undo.isNotEmpty()) undo.removeLast()
            _state.value = _state.value.copy(
                syncState = RouteMapAnnotationSyncState.TOO_LARGE,
                message = "这张图上的标注太多了，请撤销一些或清空后再画",
            )
            return
        }
        // The local write happens before any network call, so edits survive a failed or cancelled
        // sync.
        dirty = true
        preferences.edit()
            .putString("${current.storagePrefix}.content", encoded)
            .putBoolean("${current.storagePrefix}.dirty", true)
            .apply()
        // After a dismissed conflict, edits stay local and the state keeps asking for a retry
        // instead of uploading.
        val deferred = current.signedIn && conflictDeferred
        _state.value = _state.value.copy(
            strokes = next,
            canUndo = undo.isNotEmpty(),
            syncState = when {
                !current.signedIn -> RouteMapAnnotationSyncState.LOCAL_ONLY
                deferred -> RouteMapAnnotationSyncState.FAILED
                else -> RouteMapAnnotationSyncState.SAVING
            },
            message = if (deferred) "标注已保存在本机，还没保存到账号；点这里再试一次" else null,
        )
        // Default 800 ms debounce: each new edit cancels the pending sync job and restarts the
        // wait.
        if (current.signedIn && !deferred) scheduleSync()
    }

    /**
     * Captures identity, token and generation before launching, so the checks after the request
     * compare against the binding that started it; a failure leaves the local strokes untouched.
     */
    private fun loadCloud() {
        val current = identity ?: return
        val token = boundToken ?: return
        val generation = bindGeneration
        viewModelScope.launch {
            if (!sessionCurrent(current, token, generation)) return@launch
            val result = runCatching {
                val response = readApi().contentAnnotations(
                    ownerId = current.guideId,
                    auth = ExplicitAuthToken(token),
                )
                // A non-success response becomes an exception, so one onFailure path handles every
                // failure.
                if (!response.isSuccess) error(response.displayMessage)
                RouteMapAnnotationCodec.records(response.data)
            }
            // 请求在飞期间绑定可能已换身份（换图/登出）：
            // 对旧身份拿到的结果，既不写进本地存储，也不改动新身份的内存状态
            if (!sessionCurrent(current, token, generation)) return@launch
            result.onSuccess { records ->
                val selection = RouteMapAnnotationContract.selectCurrent(records, current)
                // Keeps the known id when no matching current record comes back.
                annotationId = selection.current?.id ?: annotationId
                val hasOlder = selection.hasOlderVersion
                val local = currentLayer()
                val remote = selection.current?.layer
                // Three outcomes: prompt about a conflict; adopt the remote when nothing is dirty
                // and the remote is new or there is no baseline; otherwise keep local and push
                // pending changes at once.
                when {
                    RouteMapAnnotationConflict.shouldPrompt(
                        dirty,
                        local,
                        selection.current,
                        current,
                        serverBaseline,
                    ) -> {
                        // 只记录，等用户在弹框里选择
                        pendingConflict = selection.current
                        _state.value = _state.value.copy(
                            syncState = RouteMapAnnotationSyncState.CONFLICT,
                            hasOlderVersion = hasOlder,
                            message = null,
                        )
                    }

                    // Example: not dirty, baseline 1000.0, remote updatedAt 1500.0 adopts the
                    // remote; equal timestamps with local content fall to the last branch.
                    !dirty && remote != null &&
                        (local == null || serverBaseline == null || remote.updatedAt != serverBaseline) -> {
                        cloudVerified = true
                        persistRemote(remote, selection.current?.id)
                    }

                    else -> {
                        cloudVerified = true
                        _state.value = _state.value.copy(hasOlderVersion = hasOlder)
                        // Pending changes after verification are pushed at once rather than after
                        // the debounce.
                        if (dirty) scheduleSync(delayMillis = 0)
                    }
                }
                // Set again because the adopt branch replaces state through persistRemote without
                // touching hasOlderVersion.
                if (hasOlder) _state.value = _state.value.copy(hasOlderVersion = true)
            }.onFailure {
                _state.value = _state.value.copy(
                    syncState = if (dirty) RouteMapAnnotationSyncState.FAILED else RouteMapAnnotationSyncState.IDLE,
                    message = "账号里的标注暂时没加载出来，本机标注仍可使用",
                )
            }
        }
    }

    /**
     * Only one sync job exists at a time, so rapid edits collapse into one upload after the last
     * delay.
     */
    private fun scheduleSync(delayMillis: Long = 800) {
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            if (delayMillis > 0) delay(delayMillis)
            syncNow()
        }
    }

    private suspend fun syncNow() {
        val current = identity ?: return
        val token = boundToken ?: return
        val generation = bindGeneration
        if (!current.signedIn || !dirty || !sessionCurrent(current, token, generation)) return
        // 冲突被延后时不推送，等用户处理冲突
        if (conflictDeferred) return
        // Uploading needs a reconciled view of the account first; loadCloud schedules the sync
        // itself when no conflict appears.
        if (!cloudVerified) {
            loadCloud()
            return
        }
        // Prefers the stored layer with its own updatedAt; only when nothing decodes is a new
        // layer built from the displayed strokes.
        val layer = currentLayer() ?: buildLayer(current, _state.value.strokes)
        val encoded = RouteMapAnnotationCodec.encode(layer)
        // Checked again here so an oversized layer is never sent.
        if (!RouteMapAnnotationCodec.isWithinServerLimit(encoded)) {
            _state.value = _state.value.copy(syncState = RouteMapAnnotationSyncState.TOO_LARGE)
            return
        }
        _state.value = _state.value.copy(syncState = RouteMapAnnotationSyncState.SAVING, message = null)
        var currentId = annotationId
        var updatedAt: Double? = null
        val confirmed = runCatching {
            // 真正发请求前再核对一次会话
            if (!sessionCurrent(current, token, generation)) return@runCatching
            val service = mutationApi()
            // Empty strokes with a known record delete it; empty strokes with no record send
            // nothing and still count as confirmed.
            if (layer.strokes.isEmpty() && currentId != null) {
                val response = service.deleteContentAnnotation(currentId!!, ExplicitAuthToken(token))
                if (!response.isSuccess) error(response.displayMessage)
                currentId = null
            } else if (layer.strokes.isNotEmpty()) {
                val response = service.syncContentAnnotations(
                    RouteMapAnnotationContract.syncBody(
                        current,
                        currentId,
                        encoded,
                        installationId(),
                        "2.0.5",
                    ),
                    ExplicitAuthToken(token),
                )
                if (!response.isSuccess) error(response.displayMessage)
                // The server's copy is picked with the same selection used on load, so its id and
                // timestamp become the new baseline.
                val saved = RouteMapAnnotationContract.selectCurrent(
                    RouteMapAnnotationCodec.records(response.data),
                    current,
                ).current
                currentId = saved?.id ?: currentId
                // 服务端回填的时间戳作为下一次冲突判定的基线
                updatedAt = saved?.layer?.updatedAt ?: layer.updatedAt
            }
        }.onFailure { if (it is CancellationException) throw it }.isSuccess
        // 请求在飞期间绑定可能已换成其它本/其它人：结果一律不落当前内存和存储
        if (!sessionCurrent(current, token, generation)) return
        if (confirmed) {
            // The id, clean flag and baseline are stored together; an id of 0 means no record, and
            // a missing timestamp removes the stored baseline.
            annotationId = currentId
            dirty = false
            serverBaseline = updatedAt
            preferences.edit()
                .putBoolean("${current.storagePrefix}.dirty", false)
                .putLong("${current.storagePrefix}.id", currentId ?: 0L)
                .apply {
                    if (updatedAt != null) {
                        putString("${current.storagePrefix}.serverUpdatedAt", updatedAt.toString())
                    } else {
                        remove("${current.storagePrefix}.serverUpdatedAt")
                    }
                }
                .apply()
            _state.value = _state.value.copy(
                syncState = RouteMapAnnotationSyncState.SYNCED,
                message = null,
            )
        } else {
            // A failure keeps the change dirty in memory and on disk, so a retry, flush or
            // reconnect sends it again.
            dirty = true
            preferences.edit().putBoolean("${current.storagePrefix}.dirty", true).apply()
            _state.value = _state.value.copy(
                syncState = RouteMapAnnotationSyncState.FAILED,
                message = "保存到账号失败，可点此重试；标注已先保存在本机",
            )
        }
    }

    /**
     * Writes the remote layer as the local content and makes its updatedAt the baseline, so the
     * next load finds no difference.
     */
    private fun persistRemote(layer: RouteMapAnnotationLayer, id: Long?) {
        val current = identity ?: return
        // 身份字段统一改写成当前绑定的身份
        val adopted = layer.copy(
            clientAnnotationId = current.clientAnnotationId,
            guideId = current.guideId.toString(),
            ownerId = current.guideId.toString(),
            assetVersion = current.assetVersion,
            imageWidth = current.imageWidth,
            imageHeight = current.imageHeight,
        )
        preferences.edit()
            .putString("${current.storagePrefix}.content", RouteMapAnnotationCodec.encode(adopted))
            .putBoolean("${current.storagePrefix}.dirty", false)
            .putLong("${current.storagePrefix}.id", id ?: 0L)
            .putString("${current.storagePrefix}.serverUpdatedAt", layer.updatedAt.toString())
            .apply()
        dirty = false
        serverBaseline = layer.updatedAt
        annotationId = id
        _state.value = _state.value.copy(
            strokes = adopted.strokes,
            syncState = RouteMapAnnotationSyncState.SYNCED,
            message = null,
        )
    }

    /**
     * Reads the stored layer, not the displayed strokes; null when nothing is stored or decode
     * returns null.
     */
    private fun currentLayer(): RouteMapAnnotationLayer? =
        identity?.let { RouteMapAnnotationCodec.decode(preferences.getString("${it.storagePrefix}.content", null)) }

    /**
     * The guide id fills both guideId and ownerId, matching the ownerId used when fetching
     * records.
     */
    private fun buildLayer(
        current: RouteMapAnnotationIdentity,
        strokes: List<RouteMapAnnotationStroke>,
    ) = RouteMapAnnotationLayer(
        clientAnnotationId = current.clientAnnotationId,
        guideId = current.guideId.toString(),
        ownerId = current.guideId.toString(),
        assetVersion = current.assetVersion,
        imageWidth = current.imageWidth,
        imageHeight = current.imageHeight,
        updatedAt = System.currentTimeMillis().toDouble(),
        strokes = strokes,
    )

    private fun installationId(): String =
        InstallationIdStore.get(getApplication<Application>())

    /**
     * Cancels the pending sync and unregisters the network callback so it no longer refers to this
     * view model.
     */
    override fun onCleared() {
        syncJob?.cancel()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onCleared()
    }
}
