/*
 * Names the three line styles that callers choose between.
 */
package com.talvedor.lushu.android.core.map

internal enum class OfficialLineStyle {
    Default,
    SingleLine,
    Muted,
}
