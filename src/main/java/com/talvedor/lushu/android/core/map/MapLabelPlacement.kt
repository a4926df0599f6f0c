/*
 * Label positions; Hidden is the placement fallback and is skipped when it appears as a candidate.
 */
package com.talvedor.lushu.android.core.map

enum class MapLabelPlacement { Default, HorizontalFlip, Below, Hidden }
