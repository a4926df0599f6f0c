/*
 * Two-case result: Ready carries an AppUpdateConfig, Unavailable carries nothing.
 */
package com.talvedor.lushu.android.core.update

sealed interface AppUpdateFetchResult {
    data class Ready(val config: AppUpdateConfig) : AppUpdateFetchResult
    data object Unavailable : AppUpdateFetchResult
}
