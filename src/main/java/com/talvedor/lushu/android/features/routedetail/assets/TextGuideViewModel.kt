/*
 * Loads a route's text-guide PDF into a StateFlow of TextGuideState, either taking the offline
 * package file or downloading it into the cache directory, then counting its pages with
 * PdfRenderer before publishing Ready. Each load and offline recheck captures a generation number
 * and the auth token, and requestCurrent compares them with the live values at every step. Work
 * overtaken by a newer load, a token change or onCleared therefore drops its result and deletes
 * its own temporary file. Only downloaded files are kept in downloadedFile and deleted later;
 * offline package files are never deleted here.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineTextGuideSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The function parameters let callers swap the network, token store, connectivity check and
 * offline lookup, and initialState lets the flow start in any state.
 */
class TextGuideViewModel internal constructor(
    application: Application,
    private val apiFactory: () -> PtlsApiService,
    private val readToken: () -> String?,
    private val isOnline: () -> Boolean,
    private val localPdfFile: (Context, Int) -> File? = { context, guideId ->
        OfflineTextGuideSource.localPdfFile(context, guideId)
    },
    initialState: TextGuideState = TextGuideState.Idle,
    private val offlineAccessAllowed: suspend (Context, Int, File?) -> Boolean = { context: Context, routeId: Int, expectedFile: File? ->
        withContext(Dispatchers.IO) {
            // Access counts as allowed only while the offline source still returns a File equal,
            // by path, to the one being shown; a removed or replaced package yields a different
            // value.
            localPdfFile(context, routeId) == expectedFile
        }
    },
) : AndroidViewModel(application) {
    // Production wiring that takes every dependency from the application.
    constructor(application: Application) : this(
        application = application,
        apiFactory = { ApiClient.service(application) },
        readToken = TokenStore.shared(application)::readToken,
        isOnline = { application.hasUsableInternetNetwork() },
    )

    private val _state = MutableStateFlow<TextGuideState>(initialState)
    val state: StateFlow<TextGuideState> = _state
    private val _offlineAccessRefreshing = MutableStateFlow(false)
    val offlineAccessRefreshing: StateFlow<Boolean> = _offlineAccessRefreshing
    // Volatile because requestCurrent reads it from the IO dispatcher while it is written on the
    // launching side.
    @Volatile
    private var activeToken: String? = readToken()?.takeIf(String::isNotBlank)
    private var activeGuideId: Int? = null
    @Volatile
    private var generation = 0L
    // Holds only a file this class downloaded, so the next load or onCleared can delete it without
    // touching package files.
    private var downloadedFile: File? = null
    private var offlineAccessChecking = false

    // On resume the refreshing flag is raised so the screen can hold off until the recheck
    // settles; while visible the recheck runs quietly.
    fun revalidateOfflineOnResume(guideId: Int) {
        revalidateOffline(guideId, blockWhileChecking = true)
    }

    fun revalidateOfflineWhileVisible(guideId: Int) {
        revalidateOffline(guideId, blockWhileChecking = false)
    }

    private fun revalidateOffline(guideId: Int, blockWhileChecking: Boolean) {
        // Only an offline-sourced Ready state is rechecked; network downloads and non-ready states
        // are left alone.
        val current = _state.value as? TextGuideState.Ready ?: return
        if (!current.fromOfflinePackage) return
        val currentGuideId = activeGuideId
        // A different guide id means the screen moved on, so a full load replaces the recheck.
        if (currentGuideId != null && currentGuideId != guideId) {
            load(guideId)
            return
        }
        val token = readToken()?.takeIf(String::isNotBlank)
        if (token != activeToken) {
            // Bumping the generation makes any in-flight load or recheck stale before the
            // account-change failure is shown.
            generation++
            offlineAccessChecking = false
            _offlineAccessRefreshing.value = false
            _state.value = TextGuideState.Failed(
                message = "账号有变化，请返回后重新打开全程攻略。",
            )
            return
        }
        // A check is already running, so only the indicator is raised and no second check starts.
        if (offlineAccessChecking) {
            if (blockWhileChecking) _offlineAccessRefreshing.value = true
            return
        }
        // For example, generation 5 becomes 6 for this check; if load runs meanwhile and sets 7,
        // this check's result is ignored.
        generation++
        val requestGeneration = generation
        offlineAccessChecking = true
        if (blockWhileChecking) _offlineAccessRefreshing.value = true
        viewModelScope.launch {
            val allowed = try {
                offlineAccessAllowed(getApplication(), guideId, current.file)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("PdfReader", "Offline recheck failed: ${error.javaClass.simpleName}")
                false
            }
            if (!requestCurrent(requestGeneration, token)) {
                // With the generation unchanged only the token moved, so this check still owns the
                // flags and reports the account change; otherwise the newer request owns them.
                if (requestGeneration == generation) {
                    _state.value = TextGuideState.Failed(
                        message = "账号有变化，请返回后重新打开全程攻略。",
                    )
                    offlineAccessChecking = false
                    _offlineAccessRefreshing.value = false
                }
                return@launch
            }
            val active = _state.value as? TextGuideState.Ready
            // Rechecks the live state, since it may have changed while the check was suspended.
            if (active?.fromOfflinePackage == true && !allowed) {
                _state.value = TextGuideState.Failed(
                    message = "暂时没能确认你是否已解锁这条线路，请联网后返回线路页刷新再试。",
                    isOffline = true,
                )
            }
            offlineAccessChecking = false
            _offlineAccessRefreshing.value = false
        }
    }

    fun load(guideId: Int) {
        val token = readToken()?.takeIf(String::isNotBlank)
        val currentState = _state.value
        // Same guide and token while loading or ready is a no-op; Idle or Failed always reloads.
        if (
            activeGuideId == guideId &&
            activeToken == token &&
            (currentState is TextGuideState.Loading || currentState is TextGuideState.Ready)
        ) return
        offlineAccessChecking = false
        _offlineAccessRefreshing.value = false
        activeToken = token
        activeGuideId = guideId
        generation++
        val requestGeneration = generation
        // The previous download is deleted once Loading replaces the Ready state that pointed at
        // it.
        downloadedFile?.delete()
        downloadedFile = null
        _state.value = TextGuideState.Loading()
        viewModelScope.launch {
            if (!requestCurrent(requestGeneration, token)) return@launch
            val application = getApplication<Application>()
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Throwing cancellation makes runCatching return a failure, which the
                    // staleness check after it then discards.
                    if (!requestCurrent(requestGeneration, token)) throw CancellationException("页面账号已变化")
                    var temporary: File? = null
                    var fromOffline = false
                    try {
                        val file = selectTextGuidePdfFile(
                            online = isOnline(),
                            local = {
                                if (!requestCurrent(requestGeneration, token)) {
                                    throw CancellationException("页面账号已变化")
                                }
                                localPdfFile(application, guideId)?.also { fromOffline = true }
                            },
                            remote = {
                                if (!requestCurrent(requestGeneration, token)) {
                                    throw CancellationException("页面账号已变化")
                                }
                                apiFactory().textGuide(guideId, ExplicitAuthToken(token.orEmpty())).use { body ->
                                    File.createTempFile(
                                        "route-guide-$guideId-",
                                        ".pdf",
                                        application.cacheDir,
                                    ).also { file ->
                                        temporary = file
                                        // A failed copy deletes the partial file and clears
                                        // temporary so the outer handler does not delete it again.
                                        try {
                                            // Passed as the total of each progress update exactly
                                            // as the body reports it.
                                            val total = body.contentLength()
                                            FileOutputStream(file).use { output ->
                                                copyWithProgress(body.byteStream(), output) { downloaded ->
                                                    if (!requestCurrent(requestGeneration, token)) {
                                                        throw CancellationException("页面账号已变化")
                                                    }
                                                    // Progress is published only after the staleness
                                                    // check, so an old download cannot overwrite a newer
                                                    // state.
                                                    _state.value = TextGuideState.Loading(downloaded, total)
                                                }
                                            }
                                        } catch (error: Throwable) {
                                            file.delete()
                                            temporary = null
                                            throw error
                                        }
                                    }
                                }
                            },
                        )
                        // Checked again after the file is chosen, because a download can take long
                        // enough for the account to change.
                        if (!requestCurrent(requestGeneration, token)) throw CancellationException("页面账号已变化")
                        // Opening the file with PdfRenderer checks it is a readable PDF; a zero
                        // page count fails through require with a user-facing message.
                        val pageCount = ParcelFileDescriptor
                            .open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                            .use { pfd -> PdfRenderer(pfd).use(PdfRenderer::getPageCount) }
                        require(pageCount > 0) { "全程攻略文件暂无可查看内容" }
                        TextGuideState.Ready(
                            file = file,
                            pageCount = pageCount,
                            fromOfflinePackage = fromOffline,
                        ) to (temporary == file)
                    } catch (error: Throwable) {
                        // Any failure after the download, such as an unreadable PDF, removes the
                        // temporary file.
                        temporary?.delete()
                        throw error
                    }
                }
            }
            if (!requestCurrent(requestGeneration, token)) {
                // A stale request still owns its temporary download, so discard it.
                result.getOrNull()?.takeIf { it.second }?.first?.file?.delete()
                return@launch
            }
            // Only a disposable download is recorded, so package files are never deleted later; a
            // failure becomes Failed with the fallback text and an offline flag.
            _state.value = result.fold(
                onSuccess = { (ready, disposable) ->
                    if (disposable) downloadedFile = ready.file
                    ready
                },
                onFailure = {
                    TextGuideState.Failed(
                        message = it.userVisibleMessage("全程攻略暂时无法查看"),
                        isOffline = it.isOfflineFailure(),
                    )
                },
            )
        }
    }

    // The third condition re-reads the token store, so a sign-out or account switch is noticed
    // mid-download even before activeToken changes.
    private fun requestCurrent(requestGeneration: Long, token: String?): Boolean =
        requestGeneration == generation && activeToken == token && readToken()?.takeIf(String::isNotBlank) == token

    override fun onCleared() {
        // Bumping the generation makes in-flight work stale so it deletes its own temporary file
        // instead of publishing.
        generation++
        downloadedFile?.delete()
    }
}
