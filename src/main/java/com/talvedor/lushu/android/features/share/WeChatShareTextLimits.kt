/*
 * Upper length limits for WeChat share title and description text.
 */
package com.talvedor.lushu.android.features.share

internal object WeChatShareTextLimits {
    const val DESCRIPTION_MAX_LENGTH = 1024
    const val TITLE_MAX_LENGTH = 512
}
