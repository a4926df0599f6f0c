/*
 * Gives the numeric gift error code 22107 a constant name for comparisons.
 */
package com.talvedor.lushu.android.features.gifting

object GiftErrorCodes {
    const val ALREADY_OWNED = 22107
}
