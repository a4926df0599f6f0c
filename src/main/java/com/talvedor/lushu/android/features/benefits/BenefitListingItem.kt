/*
 * Draws one lazy-list row: the item at the index is cast to ListingItem, and its title, subtitle
 * and cover go into a BenefitCatalogCard with no action URL. Clicking reports the listing's id
 * through onDisplay. The click handler is stored in the composer's remembered slot and reused
 * across recompositions until onDisplay or the listing changes.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvedor.lushu.android.features.listings.ListingItem

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class BenefitListingItem(
    private val items: List<Any?>,
    private val onDisplay: (Int) -> Unit,
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 1–2 carry the scope's state. If the caller left them 0, the composer is asked and
        // 0b100 is stored for changed or 0b010 for unchanged; bits 4–5 do the same for index.
        if (changed and 0b110 == 0) changed = changed or if (composer.changed(scope)) 0b100 else 0b010
        if (changed and 0b110000 == 0) changed = changed or if (composer.changed(index)) 0b100000 else 0b010000
        // Skips only when scope and index both read unchanged, bit 7 is set and bit 0 is clear.
        // Example: changed 0 with nothing changed becomes 0b010010, which lacks bit 7, so the row
        // is drawn again.
        if (changed and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            -632812321,
            changed,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
        // Throws ClassCastException unless items holds a ListingItem at this index.
        val product = items[index] as ListingItem
        composer.startReplaceGroup(-330390472)
        sourceInformation(composer, "C*151@10397L33,151@10321L110:BenefitScreens.kt#x1y24k")
        val title = product.title
        val subtitle = product.subtitle
        val coverURL = product.coverURL
        sourceInformationMarkerStart(composer, 266439262, "CC(remember):BenefitScreens.kt#9igjgp")
        val invalid = composer.changed(onDisplay) or composer.changed(product)
        var onClick = composer.rememberedValue()
        // rememberedValue yields Composer.Empty on the first composition, so a handler is built
        // then and again whenever onDisplay or the listing differs.
        if (invalid || onClick === Composer.Empty) {
            onClick = ListingDisplayAction(onDisplay, product)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        @Suppress("UNCHECKED_CAST")
        BenefitCatalogCard(
            title = title,
            subtitle = subtitle,
            coverUrl = coverURL,
            actionUrl = null,
            onClick = onClick as () -> Unit,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
