package com.talvedor.lushu.android.features.membership

import com.talvedor.lushu.android.core.network.JsonUtils

/**
 * Every field is nullable, so callers must handle each missing part separately.
 */
internal data class MembershipProductContent(
    val title: String?,
    val priceText: String?,
    val subtitle: String?,
    val purchaseNotes: String?,
)

/**
 * Reads the membership product: the price in yuan as the home offer reads it, whole yuan without
 * decimals; a missing or non-positive price leaves priceText null.
 */
internal fun membershipProductContent(data: kotlinx.serialization.json.JsonElement): MembershipProductContent =
    MembershipProductContent(
        title = JsonUtils.string(data, "title")?.takeIf { it.isNotBlank() },
        priceText = JsonUtils.double(data, "price")?.takeIf { it > 0.0 }
            ?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() },
        subtitle = JsonUtils.string(data, "subtitle")?.takeIf { it.isNotBlank() },
        purchaseNotes = JsonUtils.string(data, "purchaseNotes")?.takeIf { it.isNotBlank() },
    )
