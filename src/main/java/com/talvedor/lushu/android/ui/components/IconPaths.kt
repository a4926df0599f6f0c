package com.talvedor.lushu.android.ui.components

/** An icon as lists of path strings, split into strokes and fills. */
private data class IconPaths(
    val strokes: List<String> = emptyList(),
    val fills: List<String> = emptyList(),
)
