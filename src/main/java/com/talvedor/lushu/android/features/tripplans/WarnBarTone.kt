package com.talvedor.lushu.android.features.tripplans

/**
 * The WarnBar tone.
 */
private enum class WarnBarTone {
    Info,
    Over,
    Fail
}
