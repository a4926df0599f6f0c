/*
 * Enumerates the three product kinds, which the mapper matches by exact name.
 */
package com.talvedor.lushu.android.features.commerce

enum class CommerceKind {
    CARD_ACTIVATION,
    PHYSICAL,
    RESERVATION_SERVICE,
}
