/*
 * Holds the code and message delivered by a WeChat SDK callback.
 */
package com.talvedor.lushu.android.features.payment

data class WeChatSdkCallback(val code: Int, val message: String)
