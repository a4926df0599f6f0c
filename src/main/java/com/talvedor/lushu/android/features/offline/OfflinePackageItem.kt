/*
 * One selectable offline content row: its kind, display texts, byte size and whether it is chosen.
 */
package com.talvedor.lushu.android.features.offline

data class OfflinePackageItem(
    val kind: OfflinePackageItemKind,
    val title: String,
    val subtitle: String,
    val sizeBytes: Long,
    val selected: Boolean,
)
