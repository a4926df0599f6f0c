/*
 * Ten commerce states; reordering them changes each constant's ordinal and compareTo result.
 */
package com.talvedor.lushu.android.features.commerce

enum class CommerceState {
    WAITING, READY, CARD_DELIVERED, ACTIVATED, SHIPPED, RECEIVED, RESERVED, REDEEMED, CANCELLED, UNKNOWN
}
