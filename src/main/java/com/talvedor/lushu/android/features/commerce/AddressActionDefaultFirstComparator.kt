/*
 * Orders address entries so that the ones with the greater defaultAddress value come first, which
 * puts defaults in front.
 */
package com.talvedor.lushu.android.features.commerce

import kotlin.comparisons.compareValues

private class AddressActionDefaultFirstComparator : Comparator<CommerceAddressEntry> {
    override fun compare(
        a: CommerceAddressEntry,
        b: CommerceAddressEntry,
    ): Int = compareValues(b.defaultAddress, a.defaultAddress)
}
