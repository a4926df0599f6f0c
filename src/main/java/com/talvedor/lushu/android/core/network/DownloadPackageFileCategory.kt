/*
 * Lists the file categories a download package manifest may declare; the mapper looks them up by
 * exact, case-sensitive name.
 */
package com.talvedor.lushu.android.core.network

enum class DownloadPackageFileCategory {
    TILE,
    GUIDE_TEXT,
    GUIDE_IMAGE,
    HD_MAP,
    TRACK,
    POI,
    STOP,
    DAY,
    ELEVATION
}
