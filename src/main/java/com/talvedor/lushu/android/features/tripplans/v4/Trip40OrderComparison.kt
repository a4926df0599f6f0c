package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Compares two stop orders of one day over real roads. */
interface Trip40OrderComparisonPort {
    suspend fun compare(input: Trip40OrderInput): Trip40OrderOutcome
}

/**
 * Runs one order comparison at a time. The plan is never changed here: a worthwhile result only
 * becomes a preview, and the caller decides whether to apply it.
 */
class Trip40OrderComparison(
    private val scope: CoroutineScope,
    private val port: Trip40OrderComparisonPort?,
) {
    private val _state = MutableStateFlow(Trip40OrderState())
    val state: StateFlow<Trip40OrderState> = _state
    private var job: Job? = null

    fun compare(input: Trip40OrderInput) {
        job?.cancel()
        val comparing = port ?: run {
            _state.value = Trip40OrderState(message = Trip40OrderOutcome.Unavailable().message)
            return
        }
        _state.value = Trip40OrderState(busy = true)
        job = scope.launch {
            val outcome = try {
                comparing.compare(input)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Trip40OrderOutcome.Unavailable()
            }
            _state.value = when (outcome) {
                // The same worth rule as the straight-line tip, now on road kilometres.
                is Trip40OrderOutcome.Ready -> if (Trip40Rules.worthReorder(outcome.current.km, outcome.proposed.km)) {
                    Trip40OrderState(preview = Trip40OrderPreview(input, outcome.current, outcome.proposed))
                } else {
                    Trip40OrderState(message = "按真实道路算，新顺序省不了多少，行程未调整", noBenefitInput = input)
                }
                is Trip40OrderOutcome.Unavailable -> Trip40OrderState(message = outcome.message)
            }
        }
    }

    /** Keeping the current order of a day drops a comparison shown for that day. */
    fun keepCurrent(day: Int) {
        val current = _state.value
        if (current.preview?.input?.dayIndex == day || current.noBenefitInput?.dayIndex == day) cancel()
    }

    fun cancel() {
        job?.cancel()
        job = null
        _state.value = Trip40OrderState()
    }
}
