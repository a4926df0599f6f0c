/*
 * A suspend function object taking a CoroutineScope, used as a load body whose invoke is empty.
 */
package com.talvedor.lushu.android.features.tripplans

import kotlinx.coroutines.CoroutineScope

private class TripPlanDetailNoAccountLoadBody : suspend (CoroutineScope) -> Unit {
    // Intentionally does nothing.
    override suspend fun invoke(scope: CoroutineScope) { }
}
