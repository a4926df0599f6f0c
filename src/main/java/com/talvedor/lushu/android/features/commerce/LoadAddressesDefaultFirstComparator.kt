/*
 * Uses the same default-first ordering: entries with the greater defaultAddress value sort ahead
 * of the rest.
 */
package com.talvedor.lushu.android.features.commerce

import kotlin.comparisons.compareValues

private class LoadAddressesDefaultFirstComparator : Comparator<CommerceAddressEntry> {
    override fun compare(
        a: CommerceAddressEntry,
        b: CommerceAddressEntry,
    ): Int = compareValues(b.defaultAddress, a.defaultAddress)
}
