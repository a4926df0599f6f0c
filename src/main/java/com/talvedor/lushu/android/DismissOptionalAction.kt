/*
 * Builds a no-argument callback that, when invoked, calls dismissOptional with the forced flag,
 * context, update config and current-config holder.
 */
package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvedor.lushu.android.core.update.AppUpdateConfig

internal fun dismissOptionalAction(
    forced: Boolean,
    appUpdateConfig: AppUpdateConfig,
    context: Context,
    currentConfig: MutableState<AppUpdateConfig?>,
): () -> Unit = {
    dismissOptional(forced, context, appUpdateConfig, currentConfig)
}
