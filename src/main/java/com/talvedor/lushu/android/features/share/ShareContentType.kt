/*
 * The kinds of content that can be shared; each one carries the value written into the link's type
 * parameter.
 */
package com.talvedor.lushu.android.features.share

enum class ShareContentType(internal val query: String) {
    Route("route"),
    Activity("activity"),
    Welfare("welfare"),
}
