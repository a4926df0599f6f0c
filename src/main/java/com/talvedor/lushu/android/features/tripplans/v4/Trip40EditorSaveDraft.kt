/*
 * Writes the current plan under the given path; does nothing when no storage is set.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal fun saveDraft(path: String, storageState: MutableState<Trip40DraftStorage?>, planState: MutableState<Trip40Plan>) {
    readStorage(storageState)?.write(path, readPlan(planState))
}
