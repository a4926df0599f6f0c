/*
 * Keeps the editing session for one trip plan in a StateFlow and sends every edit through a
 * command journal kept in pendingStore. load reads the capabilities, the plan and any stored
 * request, then either opens an edit session or shows the unfinished request. submit and undo
 * build a request and pass it to dispatch, which writes it to the store before executing it and
 * records the acknowledgement or failure phase afterwards. refreshAfterReceipt then reloads the
 * plan, undo state, metrics and draft, and retryOriginal settles an uncertain earlier request by
 * looking up its receipt. Most entry points return early while the state is busy, pending, blocked
 * or in conflict.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The online check is used only to build the routing helper.
 */
class Trip40LiveSession(
    val api: Trip40Api,
    val id: String,
    private val pendingStore: Trip40PendingStore,
    private val scope: CoroutineScope,
    private val draftStore: Trip40DraftStorage? = null,
    online: () -> Boolean = { true },
) {
    // Edit session id from api.open, or taken from the "editSessionId" field of a retryable
    // request's body; submit and undo do nothing while it is null.
    private var sessionId: String? = null
    // Set once by close; after that, updateMetrics throws away any metrics it has captured.
    private var closed = false
    val routing = Trip40SavedRouting(api, scope, online)
    private val _state = MutableStateFlow(Trip40SyncState())
    val state: StateFlow<Trip40SyncState> = _state

    suspend fun load() {
        _state.value = _state.value.copy(busy = true, error = null)
        try {
            val capabilities = api.capabilities()
            val plan = api.detail(id)
            val storedRequest = pendingStore.read(id)
            // A request rejected for a key conflict is kept under a separate key with the
            // "key-conflict:" prefix.
            val rejectedRequest = pendingStore.read("key-conflict:$id")
            // Example: a stored LEGACY_BLOCKED request whose requestId matches the key-conflict
            // record becomes KEY_REJECTED. With no stored request, the key-conflict record on its
            // own is recovered as KEY_REJECTED.
            val recovered = storedRequest?.let { stored ->
                val recoveredPhase = if (
                    stored.phase == Trip40CommandPhase.LEGACY_BLOCKED &&
                    rejectedRequest?.requestId == stored.requestId
                ) {
                    Trip40CommandPhase.KEY_REJECTED
                } else {
                    stored.phase
                }
                stored.copy(phase = recoveredPhase)
            } ?: rejectedRequest?.copy(phase = Trip40CommandPhase.KEY_REJECTED)
            // The recovered request goes to pending if retryable, or to blockedRequest with
            // conflict set if blocked, so its flags decide which guards stop new edits.
            val retryable = recovered?.takeIf { it.retryable }
            val recoveryOnly = recovered?.takeIf { it.blocked }
            _state.value = _state.value.copy(
                plan = plan,
                pending = retryable,
                blockedRequest = recoveryOnly,
                conflict = recoveryOnly != null,
                features = capabilities.features,
                routingEnabled = capabilities.routing,
                draft = draftStore?.read(id),
                draftBase = draftStore?.readBase(id),
                rejectedRequestId = recovered?.takeIf {
                    it.phase == Trip40CommandPhase.KEY_REJECTED
                }?.requestId,
            )
            // A blocked request leaves no session open and reports an unrecorded outcome. With no
            // retryable request a new session is opened. A retryable request reuses the session id
            // saved in its body.
            if (recoveryOnly != null) {
                _state.value = _state.value.copy(
                    error = Trip40Fault("COMMAND_OUTCOME_UNRECORDED").message,
                )
            } else if (retryable == null) {
                val opened = api.open(id)
                // When a reload opens a different session, the previous one is closed in the
                // background and any failure is ignored.
                sessionId?.takeIf { it != opened.id }?.let { previous -> closeScope.launch { runCatching { api.close(id, previous) } } }
                sessionId = opened.id
                // If the opened session's revision differs from the plan just fetched, the plan is
                // fetched again so the state matches the session.
                if (opened.revision != plan.version) {
                    _state.value = _state.value.copy(
                        plan = api.detail(id),
                    )
                }
                updateUndo()
            } else {
                sessionId = retryable.body.text("editSessionId")
                _state.value = _state.value.copy(
                    error = "上次操作结果待确认，请先确认原请求",
                )
            }
            updateMetrics()
            // Routing is started from the saved plan only when nothing is pending, blocked or held
            // as a draft.
            if (retryable == null && recoveryOnly == null && _state.value.draft == null) {
                routing.saved(requireNotNull(_state.value.plan), capabilities.routing)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Storage faults also set conflict, which keeps submit, undo and draft review disabled
            // until a later load clears it.
            val storageDamaged = (error as? Trip40Fault)?.reason in setOf(
                "DRAFT_STORAGE_UNREADABLE",
                "COMMAND_STORAGE_LOCKED",
            )
            _state.value = _state.value.copy(
                error = error.trip40Message(),
                conflict = _state.value.conflict || storageDamaged,
            )
        } finally {
            // busy is cleared on every path, including cancellation.
            _state.value = _state.value.copy(busy = false)
        }
    }

    // Drops the local draft only when nothing is in flight and the given revision matches the
    // current plan version. If the store fails, the draft stays and an error is shown.
    fun finishDraftReview(revision: String?) {
        val current = _state.value
        if (current.busy || current.pending != null || current.blockedRequest != null ||
            current.conflict || current.plan?.version != revision
        ) return
        try {
            draftStore?.remove(id)
            _state.value = current.copy(
                error = null,
                draft = null,
                draftBase = null,
                notice = "已确认保留云端行程，草稿确认结束",
            )
        } catch (error: Exception) {
            _state.value = current.copy(error = error.trip40Message())
        }
    }

    fun submitReconciled(target: Trip40Plan) {
        submit(target, label = "确认后的修改", preserveOriginalDraft = true)
    }

    fun submit(target: Trip40Plan, label: String, preserveOriginalDraft: Boolean = false) {
        val current = _state.value
        if (current.busy || current.pending != null || current.blockedRequest != null || current.conflict) return
        val plan = current.plan ?: return
        val sessionId = sessionId ?: return
        try {
            val reviewedDraft = current.draft
            // A draft based on an older version must be reconciled first. submitReconciled skips
            // this check because it passes preserveOriginalDraft.
            if (!preserveOriginalDraft && reviewedDraft != null && reviewedDraft.version != plan.version) {
                throw Trip40Fault("DRAFT_REVIEW_REQUIRED")
            }
            // The target is written before the checks below so that it survives their faults.
            // writeWithBase also records the plan as base when the target was built on the current
            // version.
            if (!preserveOriginalDraft) {
                if (target.version == plan.version) {
                    draftStore?.writeWithBase(id, target, plan)
                } else {
                    draftStore?.write(id, target)
                }
            }
            if (!target.coordinateContractKnown) {
                throw Trip40Fault("LEGACY_DRAFT_COORDINATES")
            }
            // Example: a target at version 7 against a plan at version 8 throws REVISION_CONFLICT,
            // and the catch turns that into conflict = true.
            if (target.planId != plan.planId || target.version != plan.version) {
                throw Trip40Fault("REVISION_CONFLICT", 409)
            }
            // Only a reconciled submit whose reconciler review still reports choices sets
            // retainDraft, which later lets refreshAfterReceipt keep the draft.
            val reviewedGroups = preserveOriginalDraft && reviewedDraft != null &&
                Trip40DraftReconciler.review(current.draftBase, reviewedDraft, target).choices.isNotEmpty()
            if (reviewedGroups) {
                // Every stop of the target must already exist in the saved plan.
                val baseStopIds = plan.days.flatMap(Trip40Day::stops).map(Trip40Stop::id).toSet()
                val targetStopIds = target.days.flatMap(Trip40Day::stops).map(Trip40Stop::id).toSet()
                if (!baseStopIds.containsAll(targetStopIds)) throw Trip40Fault("MIXED_DRAFT_CHANGES")
            }
            val request = Trip40CommitPlanner.request(
                api, plan, target, sessionId, label, current.features,
            ).copy(retainDraft = reviewedGroups)
            // A request id the server already rejected for a key conflict is refused before
            // sending.
            if (request.requestId == current.rejectedRequestId) {
                throw Trip40Fault("REQUEST_ID_REVIEW_REQUIRED")
            }
            val draftToKeep = if (preserveOriginalDraft) current.draft else target
            val baseToKeep = current.draftBase ?: plan.takeIf {
                target.version == plan.version
            }
            // busy is set before launching, so a second submit returns early at the guard above.
            _state.value = current.copy(
                busy = true,
                error = null,
                draft = draftToKeep,
                draftBase = baseToKeep,
            )
            scope.launch { dispatch(request, label) }
        } catch (error: Exception) {
            // On failure the original draft is kept when reconciling or when review is required;
            // otherwise the target becomes the draft. Only REVISION_CONFLICT sets conflict.
            val retainDraft = preserveOriginalDraft || (error as? Trip40Fault)?.reason == "DRAFT_REVIEW_REQUIRED"
            val draftToKeep = if (retainDraft) current.draft else target
            val baseToKeep = current.draftBase ?: plan.takeIf { target.version == plan.version }
            _state.value = current.copy(
                draft = draftToKeep,
                draftBase = baseToKeep,
                error = error.trip40Message(),
                conflict = (error as? Trip40Fault)?.reason == "REVISION_CONFLICT",
            )
        }
    }

    fun undo(redo: Boolean = false) {
        val current = _state.value
        if (
            current.busy || current.pending != null || current.blockedRequest != null ||
            current.conflict
        ) return
        val plan = current.plan ?: return
        val sessionId = sessionId ?: return
        val available = if (redo) current.undo.canRedo else current.undo.canUndo
        if (!available) return
        // busy is set before launching, for the same reason as in submit.
        _state.value = current.copy(busy = true, error = null)
        scope.launch {
            val request = try {
                // Undo and redo are sent as an edit command with an empty body, and retainDraft is
                // true while a draft exists.
                api.edit(
                    id,
                    requireNotNull(plan.version),
                    sessionId,
                    if (redo) "redo" else "undo",
                    buildJsonObject {},
                ).copy(retainDraft = current.draft != null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // dispatch is never reached on this path, so busy has to be cleared here.
                _state.value = _state.value.copy(busy = false, error = error.trip40Message())
                return@launch
            }
            dispatch(request, if (redo) "已恢复" else "已撤销")
        }
    }

    // Fixed order: store the request, mark it blocked, execute, store the acknowledgement, then
    // refresh.
    private suspend fun dispatch(request: Trip40Request, successPrefix: String) {
        val durable = request.prepared()
        // Set once the request is stored and shown, so a later failure may mean it was sent.
        var written = false
        try {
            pendingStore.write(id, durable)
            // Between the write and the receipt the request is blocked, so every guard refuses new
            // commands.
            _state.value = _state.value.copy(pending = null, blockedRequest = durable)
            written = true
            val receipt = api.execute(durable)
            val acknowledged = durable.copy(
                phase = Trip40CommandPhase.ACKNOWLEDGED,
                acknowledgement = receipt,
            )
            pendingStore.write(id, acknowledged)
            _state.value = _state.value.copy(pending = acknowledged, blockedRequest = null)
            try {
                refreshAfterReceipt(receipt, successPrefix)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    error = error.trip40Message(),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val fault = error as? Trip40Fault
            val storageUnavailable = fault?.reason == "COMMAND_STORAGE_LOCKED"
            // If the first write failed the request was never sent. It stays blocked with conflict
            // set, and the message says the draft is kept.
            if (storageUnavailable || !written) {
                _state.value = _state.value.copy(
                    pending = null,
                    conflict = true,
                    blockedRequest = durable,
                    error = if (!written) "原请求未能安全保存，本次未发送；完整草稿保留"
                    else Trip40Fault("COMMAND_STORAGE_LOCKED").message,
                )
            } else {
                // Phase precedence: key conflict, then definite rejection, otherwise UNKNOWN.
                // Example: a fault that is both a request-id conflict and a definite rejection is
                // recorded as KEY_REJECTED.
                val definiteReject = fault != null && fault.isDefiniteWriteRejection()
                val requestKeyRejected = fault != null && fault.isRequestIdConflict()
                val failed = durable.copy(
                    phase = when {
                        requestKeyRejected -> Trip40CommandPhase.KEY_REJECTED
                        definiteReject -> Trip40CommandPhase.BUSINESS_REJECTED
                        else -> Trip40CommandPhase.UNKNOWN
                    },
                )
                try {
                    // The failed phase is stored, and only a retryable failure becomes pending for
                    // retryOriginal.
                    pendingStore.write(id, failed)
                    _state.value = _state.value.copy(
                        pending = if (failed.retryable) failed else null,
                        error = fault?.message ?: "操作结果待确认，原请求与完整草稿已保留",
                        conflict = requestKeyRejected || fault?.reason in setOf(
                            "REVISION_CONFLICT",
                            "SOURCE_VERSION_CONFLICT",
                        ),
                        blockedRequest = null,
                        rejectedRequestId = when {
                            requestKeyRejected -> request.requestId
                            else -> _state.value.rejectedRequestId
                        },
                    )
                } catch (ignored: Exception) {
                    // If the failure cannot be stored either, the request falls back to blocked
                    // with conflict set.
                    _state.value = _state.value.copy(
                        pending = null,
                        blockedRequest = durable,
                        conflict = true,
                        error = Trip40Fault("COMMAND_STORAGE_LOCKED").message,
                    )
                }
            }
        } finally {
            _state.value = _state.value.copy(busy = false)
        }
    }

    // Metrics are emptied first so that updateMetrics refills them only for the refreshed
    // revision.
    private suspend fun refreshAfterReceipt(receipt: JsonObject, successPrefix: String) {
        val refreshed = api.detail(id)
        _state.value = _state.value.copy(
            plan = refreshed,
            undo = Trip40Api.undo(receipt.obj("undo")),
            metrics = emptyMap(),
        )
        updateUndo()
        updateMetrics()
        // The stored draft takes precedence over the in-memory one.
        val reviewedDraft = draftStore?.read(id) ?: _state.value.draft
        // Draft day ids found as keys in clientDayIds are replaced by the mapped value, and
        // unmapped ids are kept.
        val ids = receipt.obj("clientDayIds")
        val migrated = reviewedDraft?.let { draft ->
            draft.copy(days = draft.days.map { day ->
                day.copy(id = ids.text(day.id) ?: day.id)
            })
        }
        // The draft survives only if the pending request set retainDraft and the draft still
        // differs from the refreshed plan. Otherwise it is removed from the store.
        val unresolvedDraft = migrated?.takeIf {
            _state.value.pending?.retainDraft == true && !Trip40DraftReconciler.equivalent(it, refreshed)
        }
        unresolvedDraft?.let { draftStore?.write(id, it) }
        if (unresolvedDraft == null) draftStore?.remove(id)
        val diagnostics = receipt.rows("normalization")
            .mapNotNull { it.jsonObject.text("reason") ?: it.jsonObject.text("type") }
            .distinct()
        // Both callers set pending to the acknowledged request before calling, so requireNotNull
        // holds here.
        pendingStore.write(id, requireNotNull(_state.value.pending).finished())
        _state.value = _state.value.copy(
            pending = null,
            error = null,
            draft = unresolvedDraft,
            draftBase = unresolvedDraft?.let { draftStore?.readBase(id) ?: _state.value.draftBase },
            conflict = false,
            blockedRequest = null,
            notice = successPrefix +
                (if (diagnostics.isEmpty()) "，已保存" else "，已保存并整理 ${diagnostics.size} 类情况") +
                (if (unresolvedDraft != null) "；其余完整草稿保留，请继续确认" else ""),
        )
        // Routing restarts only once no draft is left to confirm.
        if (unresolvedDraft == null) routing.saved(refreshed, _state.value.routingEnabled)
    }

    fun retryOriginal() {
        val current = _state.value
        val request = current.pending ?: return
        if (current.busy || current.blockedRequest != null || !request.retryable) return
        _state.value = current.copy(busy = true, error = null)
        scope.launch {
            try {
                // The stored copy is read again and must have the same id and body, so a stale
                // in-memory request is never resent.
                val latest = pendingStore.read(id)
                if (
                    latest == null || !latest.retryable ||
                    latest.requestId != request.requestId || latest.body != request.body
                ) throw Trip40Fault("COMMAND_OUTCOME_UNRECORDED")
                // An acknowledged request reuses its stored receipt, and any other phase asks the
                // server.
                val receipt = if (latest.phase == Trip40CommandPhase.ACKNOWLEDGED) {
                    requireNotNull(latest.acknowledgement)
                } else api.receipt(id, latest.requestId)
                // NOT_COMMITTED means the command did not take effect, so the same request goes
                // through dispatch again; any other state is treated as committed.
                if (receipt.text("state") == "NOT_COMMITTED") {
                    dispatch(latest, "原操作已确认")
                } else {
                    val acknowledged = latest.copy(
                        phase = Trip40CommandPhase.ACKNOWLEDGED,
                        acknowledgement = receipt,
                    )
                    pendingStore.write(id, acknowledged)
                    _state.value = _state.value.copy(pending = acknowledged)
                    refreshAfterReceipt(receipt, "原操作已确认")
                    // load skips opening a session while a retryable request exists, so one is
                    // opened here once it is settled.
                    if (sessionId == null) {
                        sessionId = api.open(id).id
                        updateUndo()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(error = error.trip40Message())
            } finally {
                _state.value = _state.value.copy(busy = false)
            }
        }
    }

    fun reloadLatest() {
        if (_state.value.busy || _state.value.pending != null) return
        scope.launch { load() }
    }

    // A 401 is rethrown to the caller, and any other Trip40Fault resets undo to its defaults.
    private suspend fun updateUndo() {
        val session = sessionId ?: return
        try {
            _state.value = _state.value.copy(undo = api.session(id, session))
        } catch (error: Trip40Fault) {
            if (error.http == 401) throw error
            _state.value = _state.value.copy(undo = Trip40Undo())
        }
    }

    // Fetches each day's metrics and keeps only those matching this plan, the day, the starting
    // revision and, for OFFICIAL_KML, the day's source content version. A day whose fetch fails is
    // left out.
    private suspend fun updateMetrics() {
        val started = _state.value.plan ?: return
        if ("metricsRevision" !in _state.value.features) return
        val captured = started.days.mapNotNull { day ->
            try {
                api.metrics(id, day.id).takeIf {
                    it.planId == id && it.dayId == day.id &&
                        it.revisionAtCapture == started.version &&
                        (it.distanceSource != "OFFICIAL_KML" ||
                            it.officialContentVersion == day.sourceContentVersion)
                }?.let { day.id to it }
            } catch (error: CancellationException) { throw error } catch (ignored: Exception) { null }
        }.toMap()
        val current = _state.value.plan
        // Results are dropped if the session closed or the plan version changed while fetching.
        if (!closed && current?.version == started.version) {
            _state.value = _state.value.copy(metrics = captured)
        }
    }

    fun close() {
        if (closed) return
        closed = true
        routing.close()
        val id = sessionId
        // The edit session is closed only when no request is pending or blocked, and the close
        // call's failure is ignored.
        if (id != null && _state.value.pending == null && _state.value.blockedRequest == null) {
            closeScope.launch { runCatching { api.close(this@Trip40LiveSession.id, id) } }
        }
    }

    companion object {
        /**
         * Shared by every instance. It uses a SupervisorJob so that one failed close does not
         * cancel the others, and it does not depend on the session's own scope.
         */
        private val closeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
