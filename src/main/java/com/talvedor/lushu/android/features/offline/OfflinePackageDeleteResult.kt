/*
 * Outcome of deleting an offline package, with three distinct cases.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflinePackageDeleteResult {
    Deleted,
    BytesPending,
    RecordFailed,
}
