package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A point picked on the map, the name shown for it, and where that name came from. */
data class Trip40MapPickState(
    val point: Trip40Stop? = null,
    val name: String = "",
    val loading: Boolean = false,
    val manual: Boolean = false,
    val resolved: Boolean = false,
    val failure: Trip40MapLookupFailure? = null,
) {
    val canConfirm: Boolean get() = point != null && !loading && name.isNotBlank()
}

/**
 * Holds one map pick. The position always stays the picked one; the name comes from an address
 * lookup (GCJ-02 in) or from the user, and a typed name is never overwritten by a late lookup.
 */
class Trip40MapPicker(
    private val scope: CoroutineScope,
    private val lookup: suspend (latitude: Double, longitude: Double) -> String?,
    private val timeoutMillis: Long = 8_000,
) {
    private val _state = MutableStateFlow(Trip40MapPickState())
    val state: StateFlow<Trip40MapPickState> = _state
    private var job: Job? = null

    fun pick(latitude: Double, longitude: Double) {
        val point = Trip40Stop("map-${UUID.randomUUID()}", "", longitude, latitude, "custom", gcj02 = true)
        _state.value = Trip40MapPickState(point = point)
        resolve(point)
    }

    fun edit(name: String) {
        _state.value = _state.value.copy(name = name.take(255), manual = true)
    }

    fun retry() {
        val point = _state.value.point ?: return
        if (!_state.value.loading) resolve(point)
    }

    fun dismiss() {
        job?.cancel()
        _state.value = Trip40MapPickState()
    }

    fun confirmed(): Trip40Stop? {
        val pick = _state.value
        return if (pick.canConfirm) pick.point?.copy(name = pick.name.trim()) else null
    }

    private fun resolve(point: Trip40Stop) {
        job?.cancel()
        _state.value = _state.value.copy(loading = true, failure = null)
        job = scope.launch {
            val result = try {
                // Wrapped so that a lookup finding nothing is told apart from one that timed out.
                val found = withTimeoutOrNull(timeoutMillis) { listOf(lookup(point.lat, point.lng)) }
                val name = found?.single()?.trim()?.takeIf(String::isNotEmpty)
                Trip40MapLookupResult(name, if (found == null) Trip40MapLookupFailure.TIMEOUT else if (name == null) Trip40MapLookupFailure.EMPTY else null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Trip40MapLookupResult(null, Trip40MapLookupFailure.ERROR)
            }
            val current = _state.value
            if (current.point?.id != point.id) return@launch
            _state.value = current.copy(
                loading = false,
                failure = result.failure,
                resolved = result.name != null,
                name = if (current.manual) current.name else result.name.orEmpty(),
            )
        }
    }
}
