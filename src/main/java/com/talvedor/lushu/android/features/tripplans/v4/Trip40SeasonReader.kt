/*
 * Loads season info for every guide that a plan references and publishes the loaded, failed and
 * in-flight guide ids through a StateFlow. The guides are read one at a time in a single
 * coroutine. update takes a plan's references, drops the results for guides whose references
 * changed, and restarts loading. retry clears the failures and loads those guides again. A
 * generation counter lets a job that has been replaced or closed discard its late results. After
 * close, or after an account or login fault, update and retry do nothing.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class Trip40SeasonReader(
    private val scope: CoroutineScope,
    private val read: suspend (String) -> Trip40SeasonInfo
) {
    private val _state = MutableStateFlow(Trip40SeasonState())
    val state: StateFlow<Trip40SeasonState> = _state
    private var refs: Map<String, List<String>> = emptyMap()
    private var job: Job? = null
    /**
     * Each start and each close increments this, and a running job compares it with the value it
     * captured.
     */
    private var generation = 0L
    private var closed = false

    fun update(plan: Trip40Plan) {
        if (closed) return
        val next = Trip40Seasons.references(plan)
        if (next == refs) return
        // Only guides whose references are unchanged keep their loaded or failed state.
        val kept = next.keys.filter { refs[it] == next[it] }.toSet()
        refs = next
        _state.value = _state.value.copy(
            values = _state.value.values.filterKeys(kept::contains),
            failed = _state.value.failed.intersect(kept)
        )
        start()
    }

    fun retry() {
        // Retry is skipped while a load is still running or when no guide has failed.
        if (closed || job?.isActive == true || _state.value.failed.isEmpty()) return
        _state.value = _state.value.copy(failed = emptySet())
        start()
    }

    private fun start() {
        val gen = ++generation
        job?.cancel()
        // Only guides that have neither a value nor a failure are fetched. For example, with refs
        // {a, b, c}, a value for a and a failure for b, only c is loaded.
        val missing = refs.keys - _state.value.values.keys - _state.value.failed
        _state.value = _state.value.copy(loading = missing)
        job = scope.launch {
            missing.forEach { id ->
                try {
                    val info = read(id)
                    // A read that finishes after a newer start or after close must not write into
                    // the state.
                    if (closed || gen != generation) return@launch
                    // A mismatched guide id throws here, and the generic catch below records it as
                    // a failure for this id.
                    require(info.guideId == id)
                    _state.value = _state.value.copy(
                        values = _state.value.values + (id to info),
                        loading = _state.value.loading - id
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that a cancelled job stops instead of marking
                    // the guide as failed.
                    throw error
                } catch (error: Exception) {
                    if (closed || gen != generation) return@launch
                    // An account change or a required login shuts the whole reader down instead of
                    // failing only this guide.
                    if ((error as? Trip40Fault)?.reason in setOf("ACCOUNT_CHANGED", "LOGIN_REQUIRED")) {
                        close()
                        return@launch
                    }
                    _state.value = _state.value.copy(
                        failed = _state.value.failed + id,
                        loading = _state.value.loading - id
                    )
                }
            }
        }
    }

    fun close() {
        closed = true
        generation++
        job?.cancel()
        refs = emptyMap()
        _state.value = Trip40SeasonState()
    }
}
