/*
 * Draws one BenefitProduct row as a BenefitProductCard. An unlock label is added when the
 * signed-in user's membership leaves the product locked, and HUAZHU products get a fixed
 * bodyMedium note under the card. The label depends on controller.signedIn, membership and the
 * product's policy method. The click handler that reports the product id is remembered, and it is
 * rebuilt when onProduct or the product instance changes.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvedor.lushu.android.features.home.HomeMembershipState

import kotlin.Unit
import kotlin.collections.setOf
import kotlin.jvm.internal.Lambda

internal class BenefitProductMembershipItem(
    private val items: List<Any?>,
    private val controller: BenefitController,
    private val membership: HomeMembershipState,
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
        if (changed and 0b110 == 0) changed = changed or if (composer.changed(scope)) 0b100 else 0b010
        if (changed and 0b110000 == 0) changed = changed or if (composer.changed(index)) 0b100000 else 0b010000
        // Returns early only when the caller set bit 7, bit 0 is clear, scope and index both read
        // unchanged and the composer is skipping.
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
        // Items must be BenefitProduct at this index, or the cast throws.
        val product = items[index] as BenefitProduct
        composer.startReplaceGroup(1711875024)
        sourceInformation(composer, "C*146@9912L25,146@9884L60:BenefitScreens.kt#x1y24k")
        // Unlock hint for signed-in users whose membership doesn't cover this product yet.
        val unlockAction = if (
            controller.signedIn &&
            membership !in setOf(HomeMembershipState.Syncing, HomeMembershipState.Failed, HomeMembershipState.Active) &&
            !(product.policy.method == BenefitMethod.HUAZHU && membership == HomeMembershipState.ActiveLimited)
        ) {
            // For a signed-in user with ActiveLimited, a HUAZHU product gets null and any other
            // method gets "开通永久会员解锁". For states outside the set and other than ActiveLimited,
            // HUAZHU gets "开通会员解锁". Syncing, Failed, Active or a signed-out user always give null.
            if (product.policy.method == BenefitMethod.HUAZHU) "开通会员解锁" else "开通永久会员解锁"
        } else null
        sourceInformationMarkerStart(composer, 193781780, "CC(remember):BenefitScreens.kt#9igjgp")
        val invalid = composer.changed(onProduct) or composer.changedInstance(product)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = ProductClickActionA(onProduct, product)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        @Suppress("UNCHECKED_CAST")
        BenefitProductCard(
            product = product,
            onClick = onClick as () -> Unit,
            actionText = unlockAction,
        )
        // Each branch opens its own replace group with a distinct key, so the composer can tell
        // whether the note is present. The first endReplaceGroup below closes whichever branch
        // group opened, and the second closes the row group started before the card.
        if (product.policy.method == BenefitMethod.HUAZHU) {
            composer.startReplaceGroup(193784948)
            sourceInformation(composer, "147@10107L10,147@10008L121")
            Text(
                "赠送 · 以合作期为准",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            composer.startReplaceGroup(1702433415)
        }
        composer.endReplaceGroup()
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
