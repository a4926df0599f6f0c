/*
 * Renders a text button for one stop that calls selectPoint with the plan, the lodging flag and
 * the shared state holders. Its label shows whether the stop is already in the plan.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import kotlinx.coroutines.CoroutineScope

internal class Trip40CheckButton(
    private val plan: Trip40Plan,
    private val lodging: Boolean,
    private val onJump: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val source: Trip40Catalog,
    private val stop: Trip40Stop,
    private val forcedDay: MutableState<Int?>,
    private val candidate: MutableState<Trip40Stop?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val already: Int?,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The click lambda is remembered per plan, lodging, onJump, scope, source and stop, so it
        // is rebuilt only when one of these changes.
        val onClick = remember(plan, lodging, onJump, scope, source, stop) { { selectPoint(plan, lodging, onJump, scope, forcedDay, candidate, source, busy, error, stop) } }
        // already is a zero-based day index: 0 shows day 1, and null shows the stay-here-tonight
        // label.
        Trip40TextButton(onClick = onClick, content = { Text(if (already == null) "今晚住这里" else "已在第 ${already + 1} 天") })
    }
}
