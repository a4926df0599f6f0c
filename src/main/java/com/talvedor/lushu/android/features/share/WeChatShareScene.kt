/*
 * Where a WeChat share goes: a chat session or the timeline.
 */
package com.talvedor.lushu.android.features.share

enum class WeChatShareScene {
    Session,
    Timeline,
}
