/*
 * Decides whether a reservation response is still current and whether an item may be cancelled
 * under the shown kind.
 */
package com.talvedor.lushu.android.features.profile

object ReservationRequestPolicy {
    fun isCurrent(
        key: ReservationRequestKey,
        generation: Long,
        kind: ReservationKind,
        currentToken: String?
    ): Boolean {
        // A null token never counts as current, even when currentToken is null.
        return key.generation == generation &&
            key.kind == kind &&
            key.token != null &&
            key.token == currentToken
    }

    fun canCancel(item: ReservationItem, currentKind: ReservationKind): Boolean {
        return item.kind == currentKind && item.canCancel
    }

    fun resolveCancellable(
        items: List<ReservationItem>,
        target: ReservationItem,
        currentKind: ReservationKind
    ): ReservationItem? {
        // Judges the matching item in the given list, not the passed-in copy; null when none
        // matches.
        val latest = items.firstOrNull {
            it.applyId == target.applyId && it.kind == target.kind
        } ?: return null
        return latest.takeIf { canCancel(it, currentKind) }
    }
}
