/*
 * A no-argument callback that passes the stored inPlan value to onJump.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private class Trip40JumpAction(
    private val onJump: (Int) -> Unit,
    private val inPlan: Int,
) : () -> Unit {
    override fun invoke() = onJump(inPlan)
}
