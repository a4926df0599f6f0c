/*
 * Relays WeChat SDK payment results from publish to collectors of callbacks, with no replay for
 * late subscribers.
 */
package com.talvedor.lushu.android.features.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object WeChatPayCallbackCenter {
    /**
     * One slot of extra buffer lets tryEmit succeed without suspending; a result published with no
     * collector, or into a full buffer, is dropped.
     */
    private val _callbacks = MutableSharedFlow<WeChatSdkCallback>(extraBufferCapacity = 1)

    val callbacks: SharedFlow<WeChatSdkCallback> = _callbacks.asSharedFlow()

    fun publish(code: Int, message: String) {
        _callbacks.tryEmit(WeChatSdkCallback(code, message))
    }
}
