/*
 * Holds the screen state for one trip plan and runs its reads and writes against the plan service,
 * publishing results as StateFlows for the plan detail, route generation, edits, POI search,
 * checklist sync, quota and per-day route legs. Each action takes an account from session.begin(),
 * sends that account's token explicitly, and checks session.isCurrent(account) after the request
 * so responses for a changed account are not published. Counters let only the newest request of
 * each read kind write its result. Most edits go through mutate, which allows one busy key at a
 * time, refuses while routes are generating, and on success reloads either the whole plan or just
 * the checklist.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.displayForNativeRead
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * reads and writes are factories that are called again for each request rather than held as
 * services; readToken supplies the token that the session gate checks.
 */
class TripPlanDetailViewModel(
    application: Application,
    private val reads: () -> PtlsApiService = { ApiClient.service(application) },
    private val writes: () -> PtlsApiService = { ApiClient.mutationService(application) },
    readToken: () -> String?,
) : AndroidViewModel(application) {
    // Lets the ViewModel be built from an Application alone, taking the token from the shared
    // TokenStore and the default ApiClient read and mutation services.
    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken,
    )

    // Gate for account checks: begin() returns the current account or null, and isCurrent(account)
    // is tested after suspension points to drop work started under another account.
    private val session = TripPlanCreationSessionGate(readToken)
    // Starts as Loading, so the screen shows progress before the first load() call.
    private val _state = MutableStateFlow<TripPlanLoadState<TripPlanItem>>(TripPlanLoadState.Loading)
    val state: StateFlow<TripPlanLoadState<TripPlanItem>> = _state
    private val _routeAction = MutableStateFlow(TripPlanRouteActionState())
    val routeAction: StateFlow<TripPlanRouteActionState> = _routeAction
    private val _mutation = MutableStateFlow(TripPlanMutationState())
    val mutation: StateFlow<TripPlanMutationState> = _mutation
    // Null means no POI search has been started yet, which is distinct from Loading or an empty
    // Loaded list.
    private val _poiCandidates =
        MutableStateFlow<TripPlanLoadState<List<TripPlanPoiCandidate>>?>(null)
    val poiCandidates: StateFlow<TripPlanLoadState<List<TripPlanPoiCandidate>>?> =
        _poiCandidates
    // isLoading here blocks toggleChecklist, addChecklist and retryChecklist until the current
    // checklist read finishes.
    private val _checklistSync = MutableStateFlow(TripPlanChecklistSyncState())
    val checklistSync: StateFlow<TripPlanChecklistSyncState> = _checklistSync
    // Quota is optional: a failed quota read leaves it null rather than failing the plan load.
    private val _quota = MutableStateFlow<TripPlanQuota?>(null)
    val quota: StateFlow<TripPlanQuota?> = _quota
    // Legs of the selected day's route, tagged with that day's id; null when no day is selected or
    // after a reload.
    private val _dayLegs = MutableStateFlow<DayLegs?>(null)
    val dayLegs: StateFlow<DayLegs?> = _dayLegs

    // Bumped by every load(); results from load, quota and retryChecklist are published only when
    // their captured value still equals it. Example: two quick loads take generations 1 and 2, so
    // the first one's late result sees 2 and is dropped.
    private var loadGeneration = 0L
    // Bumped for each POI search and by load(), so an older search finishing late cannot overwrite
    // newer candidates.
    private var poiRequestKey = 0L
    // Same newest-wins rule for day-leg requests; load() bumps it too so legs from before a reload
    // are ignored.
    private var dayLegRequestKey = 0L
    // Kept so a new day-leg request or a reload can cancel the one in flight.
    private var dayLegJob: Job? = null

    // Returns the Job of the detail read so callers can wait for it; checklistOnly skips the quota
    // and overview-map reads and only merges a fresh checklist into the detail.
    fun load(planId: Long, checklistOnly: Boolean = false): Job {
        // Taken before any state is reset, so a missing account still clears old data and shows
        // the failure below.
        val account = session.begin()
        val generation = ++loadGeneration
        // Invalidates any POI search in flight; its result will no longer match poiRequestKey.
        poiRequestKey++
        dayLegJob?.cancel()
        dayLegRequestKey++
        _dayLegs.value = null
        // Reset all dependent state so nothing from the previous plan or account stays visible
        // while the new read runs.
        _state.value = TripPlanLoadState.Loading
        _checklistSync.value = TripPlanChecklistSyncState(isLoading = true)
        _quota.value = null
        // With no current account nothing is fetched; the checklist sync flag is cleared so
        // checklist actions are not blocked forever.
        if (account == null) {
            _state.value = TripPlanLoadState.Failed(TripPlanCopy.accountChangedReopen("这个计划"))
            _checklistSync.value = TripPlanChecklistSyncState()
            // An empty launched job keeps the return type uniform for callers that join or cancel
            // it.
            return viewModelScope.launch { }
        }
        // Quota runs as its own coroutine in parallel with the detail read; its failure only
        // affects the quota flow.
        if (!checklistOnly) viewModelScope.launch {
            val quota = runCatching {
                reads().tripPlanQuota(planId, auth = ExplicitAuthToken(account.token)).also { response ->
                    if (!response.isSuccess) error(response.displayMessage)
                }.data.let(TripPlanMapper::quota)
            }
            // getOrNull turns any quota error into null; the value is written only if this load is
            // still the newest one for the same account.
            if (session.isCurrent(account) && generation == loadGeneration) _quota.value = quota.getOrNull()
        }
        // The detail read runs detail, then checklist, then overview map in sequence; any
        // exception thrown inside runCatching fails the whole load except for the checklist read,
        // which has its own runCatching.
        return viewModelScope.launch {
            val result = runCatching {
                val service = reads()
                val response = service.tripPlanDetail(planId, auth = ExplicitAuthToken(account.token))
                // failure() yields a non-null value for an unusable response, which is thrown with
                // its native-read display text and ends up as Failed below.
                NativeRoutePlanReadMapper.failure(response)?.let { error(it.displayForNativeRead()) }
                // A successful response whose detail cannot be mapped is treated as an error
                // rather than an empty plan.
                val plain = TripPlanMapper.detail(response.data) ?: error("出行计划详情为空")
                val checklistResult = runCatching {
                    service.tripPlanChecklist(planId, auth = ExplicitAuthToken(account.token)).also { checklistResponse ->
                        if (!checklistResponse.isSuccess) error(checklistResponse.displayMessage)
                    }.data.let(TripPlanMapper::checklist)
                }
                // A failed checklist read falls back to the checklist embedded in the detail.
                val checklist = checklistResult.getOrElse { plain.checklist }
                // The checklist error is reported separately through checklistSync while the plan
                // itself can still load.
                val checklistError = checklistResult.exceptionOrNull()
                // Checklist sync state is published before the overview map read finishes, and
                // only for the newest load under the same account.
                if (session.isCurrent(account) && generation == loadGeneration) _checklistSync.value = when {
                    checklistError == null -> TripPlanChecklistSyncState()
                    else -> TripPlanChecklistSyncState(
                        error = checklistError.userVisibleMessage("行前清单没加载出来，请重试"),
                    )
                }
                // Overlays the checklist (fresh or embedded fallback) onto the detail; for
                // checklistOnly loads this merged plan is the final result.
                val safe = TripPlanMapper.mergeChecklist(plain, checklist)
                if (checklistOnly) safe else {
                    // Overview map failures fail the whole load, since its route states are merged
                    // into every full load result.
                    val overviewResponse = service.tripPlanOverviewMap(
                        planId,
                        auth = ExplicitAuthToken(account.token),
                    )
                    NativeRoutePlanReadMapper.failure(overviewResponse)?.let { error(it.displayForNativeRead()) }
                    TripPlanMapper.mergeRouteStates(
                        safe,
                        TripPlanOverviewMapper.map(overviewResponse.data),
                    )
                }
            }
            // Results of a superseded load or a changed account are dropped.
            if (!session.isCurrent(account) || generation != loadGeneration) return@launch
            // Success becomes Loaded with the merged plan; any failure becomes Failed with a user
            // message, falling back to the generic load-failure text.
            _state.value = result.fold(
                onSuccess = { TripPlanLoadState.Loaded(it) },
                onFailure = { throwable ->
                    TripPlanLoadState.Failed(throwable.userVisibleMessage("出行计划详情加载失败"))
                },
            )
        }
    }


    // Selects a day for the map: the selection is published at once with no legs, and legs are
    // fetched only for days whose routeStatus is "ready" (case-insensitive).
    fun loadDayLegs(planId: Long, day: TripPlanDayItem) {
        // Without an account the selection is cleared and no request counter changes.
        val account = session.begin() ?: run {
            _dayLegs.value = null
            return
        }
        // Cancel first, then bump the key, so both a cancelled job and a slow one that ignores
        // cancellation are kept from publishing.
        dayLegJob?.cancel()
        val key = ++dayLegRequestKey
        // Publishing the day id with an empty list right away lets the UI switch days before or
        // without any fetched legs.
        _dayLegs.value = DayLegs(day.id, emptyList())
        if (!day.routeStatus.equals("ready", ignoreCase = true)) return
        dayLegJob = viewModelScope.launch {
            // Any non-cancellation error, or a payload whose user route is not ready, yields an
            // empty leg list rather than an error state.
            val legs = try {
                val service = ApiClient.service(getApplication())
                val response = service.tripPlanDayMap(
                    planId,
                    day.id,
                    ExplicitAuthToken(account.token),
                )
                if (!response.isSuccess) error(response.displayMessage)
                val payload = TripPlanPolyline.parseDayMap(response.data)
                if (payload.isUserRouteReady) payload.legs else emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // Legs are published only when a plan is loaded, it is the same plan, this is still
            // the newest request for the current account, and that day is still marked ready after
            // any reload.
            val current = _state.value as? TripPlanLoadState.Loaded ?: return@launch
            if (session.isCurrent(account) && key == dayLegRequestKey &&
                current.value.id == planId &&
                current.value.days.any { it.id == day.id && it.routeStatus.equals("ready", ignoreCase = true) }
            ) {
                _dayLegs.value = DayLegs(day.id, legs)
            }
        }
    }

    // Re-reads only the checklist and merges it into the loaded plan; also used by mutate after
    // checklist edits.
    fun retryChecklist(planId: Long) {
        // Skipped while a checklist read is running or any mutation holds a busy key.
        if (_checklistSync.value.isLoading || _mutation.value.busyKey != null) return
        val account = session.begin() ?: run {
            _checklistSync.value = TripPlanChecklistSyncState(
                error = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // Captures the current generation without bumping it, so a full load() started later
        // supersedes this read, while this read does not cancel an ongoing load.
        val generation = loadGeneration
        _checklistSync.value = TripPlanChecklistSyncState(isLoading = true)
        viewModelScope.launch {
            val result = runCatching {
                reads().tripPlanChecklist(planId, auth = ExplicitAuthToken(account.token)).also { response ->
                    if (!response.isSuccess) error(response.displayMessage)
                }.data.let(TripPlanMapper::checklist)
            }
            if (!session.isCurrent(account) || generation != loadGeneration) return@launch
            val error = result.exceptionOrNull()
            // On success the checklist is merged only into a loaded plan with the same id;
            // otherwise only the sync flag is cleared.
            if (error == null) {
                val checklist = result.getOrThrow()
                (_state.value as? TripPlanLoadState.Loaded)?.takeIf { it.value.id == planId }?.let {
                    _state.value = TripPlanLoadState.Loaded(TripPlanMapper.mergeChecklist(it.value, checklist))
                }
                _checklistSync.value = TripPlanChecklistSyncState()
            } else {
                _checklistSync.value = TripPlanChecklistSyncState(
                    error = error.userVisibleMessage("行前清单没加载出来，请重试"),
                )
            }
        }
    }

    // Regenerates one day's route from its stops in order, then reloads the plan when the server
    // reports the route as ready.
    fun recalculateDay(plan: TripPlanItem, day: TripPlanDayItem) {
        // Only one route action at a time, and none while a mutation is running.
        if (_routeAction.value.isWorking || _mutation.value.busyKey != null) return
        val account = session.begin() ?: run {
            _routeAction.value = TripPlanRouteActionState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // Stop ids are ordered and checked by the route policy first; a validation message stops
        // the request before anything is marked working.
        val ids = TripPlanRoutePolicy.orderedRouteStopIds(day.stops)
        TripPlanRoutePolicy.validateStopCount(ids)?.let {
            _routeAction.value = TripPlanRouteActionState(message = it)
            return
        }
        // workingDayId marks which day shows progress and makes isWorking block other route and
        // edit actions.
        _routeAction.value = TripPlanRouteActionState(workingDayId = day.id)
        viewModelScope.launch {
            if (!session.isCurrent(account)) return@launch
            // Request body: the ordered stop ids plus fixed options includeBackup false, strategy
            // 10 and force true.
            val body = buildJsonObject {
                put("orderedStopIds", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
                put("includeBackup", false); put("strategy", 10); put("force", true)
            }
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication()).tripPlanRecalculateDay(
                    plan.id,
                    day.id,
                    body,
                    ExplicitAuthToken(account.token),
                )
                if (!response.isSuccess) error(response.displayMessage)
                // routeStatus may sit at the top level of the response or inside a nested "day"
                // object, under either camelCase or snake_case keys.
                val status = JsonUtils.string(response.data, "routeStatus", "route_status")
                    ?: JsonUtils.string(JsonUtils.obj(response.data, "day"), "routeStatus", "route_status")
                // A missing status counts as success; any status other than "ready" becomes an
                // error with the policy's message for that status.
                if (status != null && !status.equals("ready", ignoreCase = true)) {
                    error(TripPlanRoutePolicy.routeStatusMessage(status))
                }
            }
            // If the account changed during the request, the working state is cleared with the
            // account-changed message and no reload happens.
            if (!session.isCurrent(account)) {
                _routeAction.value = TripPlanRouteActionState(message = TripPlanCopy.ACCOUNT_CHANGED_ACTION)
                return@launch
            }
            val error = result.exceptionOrNull()
            _routeAction.value = if (error == null) {
                // load() only launches its work, so the success message is set right away while
                // the refreshed plan arrives later.
                load(plan.id)
                TripPlanRouteActionState(message = "当天路线已生成")
            } else {
                TripPlanRouteActionState(
                    message = error.userVisibleMessage("路线生成失败"),
                )
            }
        }
    }

    // Regenerates routes for all days with the same fixed options but no stop list, then reloads
    // the plan on success.
    fun recalculateAll(plan: TripPlanItem) {
        if (_routeAction.value.isWorking || _mutation.value.busyKey != null) return
        val account = session.begin() ?: run {
            _routeAction.value = TripPlanRouteActionState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // isWorkingAll marks the whole-plan action and blocks other route and edit actions until
        // it ends.
        _routeAction.value = TripPlanRouteActionState(isWorkingAll = true)
        viewModelScope.launch {
            if (!session.isCurrent(account)) return@launch
            val body = buildJsonObject {
                put("includeBackup", false); put("strategy", 10); put("force", true)
            }
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication()).tripPlanRecalculateAll(
                    plan.id,
                    body,
                    ExplicitAuthToken(account.token),
                )
                if (!response.isSuccess) error(response.displayMessage)
            }
            if (!session.isCurrent(account)) {
                _routeAction.value = TripPlanRouteActionState(message = TripPlanCopy.ACCOUNT_CHANGED_ACTION)
                return@launch
            }
            val error = result.exceptionOrNull()
            _routeAction.value = if (error == null) {
                load(plan.id)
                TripPlanRouteActionState(message = "全部路线已生成")
            } else {
                TripPlanRouteActionState(
                    message = error.userVisibleMessage("全部路线生成失败"),
                )
            }
        }
    }

    // Clears only the message once shown, keeping any working flags as they are.
    fun consumeRouteMessage() {
        _routeAction.value = _routeAction.value.copy(message = null)
    }

    // Validates the name and start date locally, clamps counts, then saves the base info through
    // mutate.
    fun updateBaseInfo(
        plan: TripPlanItem,
        planName: String,
        startDate: String,
        peopleCount: Int,
        carCount: Int,
        remark: String,
        onSaved: () -> Unit = {},
    ) {
        val dateError = TripPlanDatePolicy.optionalError(startDate, "出发日期")
        // A blank name takes priority over a date error when choosing the message.
        if (planName.isBlank() || dateError != null) {
            _mutation.value = TripPlanMutationState(
                message = if (planName.isBlank()) "请输入计划名称" else dateError,
            )
            return
        }
        // Counts are clamped before sending: peopleCount 0 becomes 1 and 45 becomes 30; carCount
        // is kept within 1 to 10.
        mutate("base", plan.id, "计划信息已保存", onSaved) { token ->
            val body = TripPlanMutationPayload.baseInfo(
                planName, startDate, peopleCount.coerceIn(1, 30),
                carCount.coerceIn(1, 10), remark,
            )
            ApiClient.mutationService(getApplication())
                .updateTripPlan(plan.id, body, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Sends the opposite of item.checked; the message reflects the new state, so a checked item
    // yields the "marked not done" text.
    fun toggleChecklist(planId: Long, item: TripPlanChecklistItem) {
        if (_checklistSync.value.isLoading) return
        // checklistOnly makes a successful toggle refresh just the checklist via retryChecklist
        // instead of a full reload.
        mutate("check-${item.id}", planId, if (item.checked) "已标记为未完成" else "已标记为完成", checklistOnly = true) { token ->
            val body = TripPlanMutationPayload.checklistChecked(!item.checked)
            writes().updateTripPlanChecklistItem(planId, item.id, body, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Blank titles are refused locally; a successful add refreshes only the checklist.
    fun addChecklist(planId: Long, title: String) {
        if (_checklistSync.value.isLoading) return
        if (title.isBlank()) {
            _mutation.value = TripPlanMutationState(message = "请输入清单内容")
            return
        }
        mutate("check-new", planId, "清单项已添加", checklistOnly = true) { token ->
            writes().createTripPlanChecklistItem(
                planId,
                TripPlanMutationPayload.customChecklist(title),
                token,
            ).also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Inserts a day via the day-mutation contract and applies the plan it returns, without a
    // reload.
    fun insertDay(plan: TripPlanItem, insertIndex: Int) {
        // Plans that lack atomic day mutation are refused before any busy or account check.
        if (!plan.supportsAtomicDayMutation) {
            _mutation.value = TripPlanMutationState(
                message = "暂时不能增减天数，请稍后再试",
            )
            return
        }
        if (_mutation.value.busyKey != null || _routeAction.value.isWorking) return
        val account = session.begin() ?: run {
            _mutation.value = TripPlanMutationState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // The busy key names the insert position, e.g. "day-insert-2", so the UI can show progress
        // at that gap.
        _mutation.value = TripPlanMutationState(busyKey = "day-insert-$insertIndex")
        viewModelScope.launch {
            if (!session.isCurrent(account)) return@launch
            val result = runCatching {
                TripPlanDayMutationContract.insert(
                    ApiClient.mutationService(getApplication()),
                    plan,
                    insertIndex,
                    ExplicitAuthToken(account.token),
                )
            }
            if (!session.isCurrent(account)) {
                _mutation.value = TripPlanMutationState(message = TripPlanCopy.ACCOUNT_CHANGED_ACTION)
                return@launch
            }
            // Inserted and RevisionConflict both replace the plan with the server's copy; a
            // conflict asks the user to pick the position again because indexes may have shifted.
            result.fold(
                onSuccess = { outcome ->
                    when (outcome) {
                        is TripPlanDayInsertOutcome.Inserted -> {
                            _state.value = TripPlanLoadState.Loaded(outcome.plan)
                            _mutation.value = TripPlanMutationState(
                                message = "已加一天",
                            )
                        }
                        is TripPlanDayInsertOutcome.RevisionConflict -> {
                            _state.value = TripPlanLoadState.Loaded(outcome.plan)
                            _mutation.value = TripPlanMutationState(
                                message = "计划已变化，请重新选择插入位置",
                            )
                        }
                        TripPlanDayInsertOutcome.DayLimitReached -> {
                            _mutation.value = TripPlanMutationState(
                                message = "天数已达上限",
                            )
                        }
                        TripPlanDayInsertOutcome.TemporarilyUnavailable -> {
                            _mutation.value = TripPlanMutationState(
                                message = "暂时不能增减天数，请稍后再试",
                            )
                        }
                        is TripPlanDayInsertOutcome.Failed -> {
                            _mutation.value = TripPlanMutationState(message = outcome.message)
                        }
                    }
                },
                onFailure = { throwable ->
                    _mutation.value = TripPlanMutationState(
                        message = throwable.userVisibleMessage("加一天没成功"),
                    )
                },
            )
        }
    }

    fun updateDay(planId: Long, day: TripPlanDayItem, title: String, startTime: String, note: String) {
        if (title.isBlank()) {
            _mutation.value = TripPlanMutationState(message = "请输入当天标题")
            return
        }
        mutate("day-${day.id}", planId, "当天安排已保存") { token ->
            val body = TripPlanMutationPayload.day(day.dayIndex, title, startTime, note)
            ApiClient.mutationService(getApplication())
                .updateTripPlanDay(planId, day.id, body, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // First delete attempt: stops are not deleted, so the server can answer with a confirmation
    // request if the day still has stops.
    fun requestDeleteDay(plan: TripPlanItem, day: TripPlanDayItem) {
        deleteDay(plan, day, deleteStops = false)
    }

    // Retries the delete with deleteStops true for the day named in the confirmation, using the
    // plan currently loaded; it does nothing if no plan is loaded or that day is gone.
    fun confirmDeleteDay(confirmation: TripPlanDeleteConfirmation) {
        val plan = (_state.value as? TripPlanLoadState.Loaded<TripPlanItem>)?.value ?: return
        val day = plan.days.firstOrNull { it.id == confirmation.dayId } ?: return
        deleteDay(plan, day, deleteStops = true)
    }

    // Clears only the pending confirmation, leaving the busy key and message as they are.
    fun dismissDeleteConfirmation() {
        _mutation.value = _mutation.value.copy(deleteConfirmation = null)
    }

    // Shared by both delete paths; refuses locally when only one day is left or atomic day
    // mutation is unsupported.
    private fun deleteDay(plan: TripPlanItem, day: TripPlanDayItem, deleteStops: Boolean) {
        if (plan.days.size <= 1) {
            _mutation.value = TripPlanMutationState(message = "计划至少保留一天")
            return
        }
        if (!plan.supportsAtomicDayMutation) {
            _mutation.value = TripPlanMutationState(
                message = "暂时不能增减天数，请稍后再试",
            )
            return
        }
        // Returns silently when another mutation or route action is running, unlike the checks
        // above that show a message.
        if (_mutation.value.busyKey != null || _routeAction.value.isWorking) return
        val account = session.begin() ?: run {
            _mutation.value = TripPlanMutationState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // Busy key uses the day id, e.g. "day-delete-15", so only that day shows progress.
        _mutation.value = TripPlanMutationState(busyKey = "day-delete-${day.id}")
        viewModelScope.launch {
            if (!session.isCurrent(account)) return@launch
            val result = runCatching {
                TripPlanDayMutationContract.delete(
                    ApiClient.mutationService(getApplication()),
                    plan,
                    day,
                    deleteStops,
                    ExplicitAuthToken(account.token),
                )
            }
            // Outcomes for a changed account are dropped; NeedsConfirmation stores the
            // confirmation for the UI and leaves the plan unchanged.
            result.fold(
                onSuccess = { outcome ->
                    if (!session.isCurrent(account)) return@launch
                    when (outcome) {
                        is TripPlanDayDeleteOutcome.Deleted -> {
                            _state.value = TripPlanLoadState.Loaded(outcome.plan)
                            _mutation.value = TripPlanMutationState(
                                message = "已删除这一天",
                            )
                        }
                        is TripPlanDayDeleteOutcome.NeedsConfirmation -> {
                            _mutation.value = TripPlanMutationState(
                                deleteConfirmation = outcome.confirmation,
                            )
                        }
                        is TripPlanDayDeleteOutcome.RevisionConflict -> {
                            _state.value = TripPlanLoadState.Loaded(outcome.plan)
                            _mutation.value = TripPlanMutationState(
                                message = "计划已变化，请重新确认",
                            )
                        }
                        TripPlanDayDeleteOutcome.LastDay -> {
                            _mutation.value = TripPlanMutationState(
                                message = "计划至少保留一天",
                            )
                        }
                        is TripPlanDayDeleteOutcome.Failed -> {
                            _mutation.value = TripPlanMutationState(message = outcome.message)
                        }
                    }
                },
                onFailure = { throwable ->
                    if (session.isCurrent(account)) {
                        _mutation.value = TripPlanMutationState(
                            message = throwable.userVisibleMessage("删除这一天没成功"),
                        )
                    }
                },
            )
        }
    }

    // A note stop is appended after the existing stops: a day with 3 stops sends position 4.
    fun addNoteStop(planId: Long, day: TripPlanDayItem, title: String) {
        if (title.isBlank()) {
            _mutation.value = TripPlanMutationState(message = "请输入停靠点名称")
            return
        }
        mutate("stop-new-${day.id}", planId, "停靠点已添加") { token ->
            val body = TripPlanMutationPayload.noteStop(title, day.stops.size + 1)
            ApiClient.mutationService(getApplication())
                .createTripPlanStop(planId, day.id, body, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Saves a new status for one stop; the rest of the stop's fields come from the existing item
    // through the payload builder.
    fun setStopStatus(planId: Long, day: TripPlanDayItem, stop: TripPlanStopItem, status: String) {
        mutate("stop-${stop.id}", planId, "停靠点状态已保存") { token ->
            val body = TripPlanMutationPayload.stop(stop, status)
            ApiClient.mutationService(getApplication())
                .updateTripPlanStop(planId, day.id, stop.id, body, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Swaps a stop with its neighbour delta places away; sort orders sent are 1-based positions.
    fun moveStop(planId: Long, day: TripPlanDayItem, index: Int, delta: Int) {
        val target = index + delta
        // Moves past either end are ignored, e.g. moving the first stop up with delta -1 gives
        // target -1.
        if (target !in day.stops.indices) return
        val stop = day.stops[index]
        val neighbour = day.stops[target]
        // Swaps the two stops with two separate updates.
        mutate("stop-move-${stop.id}", planId, "停靠点顺序已保存") { token ->
            val service = ApiClient.mutationService(getApplication())
            // Example: index 2, delta -1 gives target 1, so this stop gets sortOrder 2 and the
            // neighbour gets sortOrder 3.
            val first = service.updateTripPlanStop(
                planId,
                day.id,
                stop.id,
                TripPlanMutationPayload.stop(stop, sortOrder = target + 1),
                token,
            )
            if (!first.isSuccess) error(first.displayMessage)
            // Between the two writes the account is checked again; a null result throws, so the
            // neighbour is not updated and mutate reports a failure.
            session.begin() ?: error("账号有变化，这次操作没有完成，请返回后重新打开再试。")
            val second = service.updateTripPlanStop(
                planId,
                day.id,
                neighbour.id,
                TripPlanMutationPayload.stop(neighbour, sortOrder = index + 1),
                token,
            )
            if (!second.isSuccess) error(second.displayMessage)
        }
    }

    // Moves a saved stop to the end of another day through a dedicated move request, then reloads
    // the plan.
    fun moveStopToDay(
        plan: TripPlanItem,
        sourceDay: TripPlanDayItem,
        stop: TripPlanStopItem,
        targetDay: TripPlanDayItem,
    ) {
        if (sourceDay.id == targetDay.id) {
            _mutation.value = TripPlanMutationState(message = "请选择其他日期")
            return
        }
        // Only stops whose id parses as a number are treated as saved on the server and can be
        // moved.
        if (stop.id.toLongOrNull() == null) {
            _mutation.value = TripPlanMutationState(message = "这个停靠点还没保存成功，暂时不能移到别的天")
            return
        }
        // Places the stop after the highest sortOrder on the target day: orders 1, 2 and 5 give 6,
        // and an empty day gives 1.
        val targetOrderIndex = (targetDay.stops.maxOfOrNull { it.sortOrder } ?: 0) + 1
        mutate(
            key = "stop-move-day-${stop.id}",
            planId = plan.id,
            successMessage = TripPlanCopy.stopMovedToDay(targetDay.dayIndex),
        ) { token ->
            val body = TripPlanMutationPayload.moveStop(
                targetDay.id,
                targetOrderIndex,
            )
            ApiClient.mutationService(getApplication())
                .moveTripPlanStop(
                    plan.id,
                    stop.id,
                    body,
                    token,
                )
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Deletes one stop and reloads the plan on success.
    fun deleteStop(planId: Long, day: TripPlanDayItem, stop: TripPlanStopItem) {
        mutate("stop-delete-${stop.id}", planId, "停靠点已删除") { token ->
            ApiClient.mutationService(getApplication())
                .deleteTripPlanStop(planId, day.id, stop.id, token)
                .also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Searches official POIs with a trimmed keyword; an empty keyword is sent as is. Returns the
    // Job so callers can wait for it.
    fun loadPoiCandidates(planId: Long, keyword: String = ""): Job =
        viewModelScope.launch {
            // The account is checked inside the coroutine, so a missing account shows up as a
            // Failed candidate list.
            val account = session.begin() ?: run {
                _poiCandidates.value = TripPlanLoadState.Failed(
                    "账号有变化，这次操作没有完成，请返回后重新打开再试。",
                )
                return@launch
            }
            // Each search takes a new key; only the newest search under the current account
            // publishes its result.
            val key = ++poiRequestKey
            _poiCandidates.value = TripPlanLoadState.Loading
            val result = runCatching {
                ApiClient.service(getApplication())
                    .tripPlanPoiCandidates(planId, keyword.trim(), auth = ExplicitAuthToken(account.token))
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data.let(TripPlanMapper::poiCandidates)
            }
            if (session.isCurrent(account) && key == poiRequestKey) {
                _poiCandidates.value = result.fold(
                    onSuccess = { TripPlanLoadState.Loaded(it) },
                    onFailure = { TripPlanLoadState.Failed(it.userVisibleMessage("官方点位加载失败")) },
                )
            }
        }

    // Adds an official POI to the end of the given day, then removes that candidate from the shown
    // list.
    fun addOfficialPoi(plan: TripPlanItem, day: TripPlanDayItem, candidate: TripPlanPoiCandidate) {
        // Candidates already in the plan are refused locally with a message instead of a request.
        if (candidate.isAlreadyInPlan) {
            _mutation.value = TripPlanMutationState(message = "该点位已在计划中")
            return
        }
        // afterSuccess edits only a Loaded list, dropping the added candidate by id so it cannot
        // be added twice from the same results.
        mutate(
            key = "poi-${candidate.id}",
            planId = plan.id,
            successMessage = "官方点位已加入当天",
            afterSuccess = { (_poiCandidates.value as? TripPlanLoadState.Loaded)?.let {
                _poiCandidates.value = TripPlanLoadState.Loaded(it.value.filterNot { item -> item.id == candidate.id })
            } },
        ) { token ->
            ApiClient.mutationService(getApplication()).createTripPlanStopFromOfficial(
                plan.id,
                day.id,
                TripPlanMutationPayload.officialStop(candidate, day.stops.size + 1),
                token,
            ).also { if (!it.isSuccess) error(it.displayMessage) }
        }
    }

    // Clears only the message, keeping the busy key and any delete confirmation.
    fun consumeMutationMessage() {
        _mutation.value = _mutation.value.copy(message = null)
    }

    // Shared path for edits: one busy key at a time, no edits while routes generate, an account
    // check before and after the request, then a success or failure message and a refresh.
    private fun mutate(
        key: String, planId: Long, successMessage: String,
        afterSuccess: () -> Unit = {}, checklistOnly: Boolean = false,
        request: suspend (ExplicitAuthToken) -> Unit,
    ) {
        // A running mutation makes new edits return silently, while a running route action shows a
        // message instead.
        if (_mutation.value.busyKey != null) return
        if (_routeAction.value.isWorking) {
            _mutation.value = TripPlanMutationState(message = "路线生成中，请完成后再修改行程")
            return
        }
        val account = session.begin() ?: run {
            _mutation.value = TripPlanMutationState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // The busy key identifies the pending edit, e.g. "stop-42", so the UI can mark that item
        // as saving.
        _mutation.value = TripPlanMutationState(busyKey = key)
        viewModelScope.launch {
            if (!session.isCurrent(account)) return@launch
            // The request throws on a failed response; runCatching turns that into a failure
            // carrying the server's display message.
            val result = runCatching { request(ExplicitAuthToken(account.token)) }
            // The outcome is not published if the account changed during the request.
            if (!session.isCurrent(account)) return@launch
            _mutation.value = result.fold(
                onSuccess = { TripPlanMutationState(message = successMessage) },
                onFailure = { TripPlanMutationState(message = it.userVisibleMessage("保存失败")) },
            )
            // Refresh and afterSuccess run only on success; the reload is launched and
            // afterSuccess runs before its result arrives.
            if (result.isSuccess) {
                if (checklistOnly) retryChecklist(planId) else load(planId)
                afterSuccess()
            }
        }
    }

    // Pairs legs with the day they belong to, so a list shown for one day is never taken for
    // another day's route.
    data class DayLegs(val dayId: Long, val legs: List<TripPlanPolyline.RouteLeg>)
}
