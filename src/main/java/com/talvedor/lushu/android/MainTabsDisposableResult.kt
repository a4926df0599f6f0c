/*
 * Disposable effect result whose dispose does nothing, so no cleanup runs.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.DisposableEffectResult

private class MainTabsDisposableResult : DisposableEffectResult {
    override fun dispose() = Unit
}
