package com.talvedor.lushu.android.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** Registry of guide target bounds, keyed by string id. */
class GuideAnchors {
    /**
     * Snapshot-state map, so readers of an entry recompose when its bounds change.
     */
    internal val bounds = mutableStateMapOf<String, Rect>()
}
