/*
 * Runs a launched block and writes its failure into state. A generation check makes sure only the
 * current launch touches state.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException

internal suspend fun BenefitController.runLaunch(block: suspend () -> Unit, generation: Int) {
    // Only the most recent launch may change the state once it ends.
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Cancellation skips the error mapping, but finally still runs.
        throw cancelled
    } catch (failure: Exception) {
        // Code 23923 sets needsIdentityReentry. Code 23921 marks the ID card field only if the
        // selected product's policy requires identity. Any other failure clears field errors.
        if (generation == this.generation) update {
            it.copy(
                error = failure.userVisibleMessage("结果待确认，请刷新后查看"),
                needsIdentityReentry = (failure as? BenefitFailure)?.code == 23923,
                fieldErrors = if ((failure as? BenefitFailure)?.code == 23921 && it.product?.policy?.identityRequired == true) mapOf(
                    BenefitField.ID_CARD to "身份证号没有通过校验，请确认",
                ) else emptyMap(),
            )
        }
    } finally {
        // Runs after success, failure or cancellation, so a current launch always clears loading
        // and busy, while a superseded launch leaves them to the newer one.
        if (generation == this.generation) update { it.copy(loading = false, busy = false) }
    }
}
