/*
 * Reads the remaining quota from the catalog into state, or sets a fixed error message when the
 * call fails.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

private suspend fun loadQuota(
    source: Trip40Catalog,
    quota: MutableState<Int>,
    error: MutableState<String>,
) {
    runCatching { source.blankQuota() }
        .onSuccess { remaining -> quota.value = remaining }
        .onFailure { error.value = "暂时无法读取可建天数，请稍后重试" }
}
