/*
 * Lists the three phases of connectivity feedback: hidden, offline and restored.
 */
package com.talvedor.lushu.android.ui.components

enum class ConnectivityFeedbackPhase {
    Hidden,
    Offline,
    Restored,
}
