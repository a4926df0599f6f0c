/*
 * Draws one BenefitProduct row in a lazy list as a BenefitProductCard whose click reports the
 * product's id through onProduct. The handler is remembered in the composer and rebuilt only when
 * onProduct changes or a different product instance arrives, so unchanged rows keep the same
 * lambda.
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

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class BenefitProductItem(
    private val items: List<Any?>,
    private val onProduct: (Int) -> Unit,
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Unset bits are filled from the composer. 0b100 or 0b010 marks scope as changed or
        // unchanged in bits 1–2, and 0b100000 or 0b010000 does the same for index in bits 4–5.
        if (changed and 0b110 == 0) changed = changed or if (composer.changed(scope)) 0b100 else 0b010
        if (changed and 0b110000 == 0) changed = changed or if (composer.changed(index)) 0b100000 else 0b010000
        // Skipping needs both parameters unchanged, bit 7 already set by the caller, bit 0 clear
        // and a skipping composer; otherwise the row is emitted again.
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
        // The list must hold a BenefitProduct at every index drawn here, or the cast throws.
        val product = items[index] as BenefitProduct
        composer.startReplaceGroup(-366484982)
        sourceInformation(composer, "C*158@10936L25,158@10908L54:BenefitScreens.kt#x1y24k")
        // Remembered click handler, recreated when the callback or the product changes.
        sourceInformationMarkerStart(composer, 1373652092, "CC(remember):BenefitScreens.kt#9igjgp")
        // changedInstance compares by identity, so a new but equal product object still rebuilds
        // the handler.
        val invalid = composer.changed(onProduct) or composer.changedInstance(product)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = ProductClickActionB(onProduct, product)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        @Suppress("UNCHECKED_CAST")
        BenefitProductCard(
            product = product,
            onClick = onClick as () -> Unit,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
