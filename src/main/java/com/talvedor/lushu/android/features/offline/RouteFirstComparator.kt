package com.talvedor.lushu.android.features.offline

// Orders route files ahead of all other planned files.
internal class RouteFirstComparator<T> : Comparator<IndexedValue<PlannedOfflineFile>> {
    /**
     * false sorts before true, so ROUTE files lead and all others tie.
     */
    override fun compare(a: IndexedValue<PlannedOfflineFile>, b: IndexedValue<PlannedOfflineFile>) =
        compareValues(a.value.role != OfflineFileRole.ROUTE, b.value.role != OfflineFileRole.ROUTE)
}
