/*
 * A process-wide channel for share requests: share() hands content over without suspending, and
 * whoever collects flow() receives it.
 */
package com.talvedor.lushu.android.features.share

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ShareCenter {
    /**
     * With no replay, content sent while nobody collects is lost; the one extra buffer slot lets
     * tryEmit get past one slow collector.
     */
    private val requests = MutableSharedFlow<ShareContent>(extraBufferCapacity = 1)

    fun share(content: ShareContent) {
        requests.tryEmit(content)
    }

    internal fun flow(): SharedFlow<ShareContent> = requests.asSharedFlow()
}
