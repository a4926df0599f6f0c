package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineManagementViewModel

/**
 * Bound reference to [OfflineManagementViewModel.onPauseOrCancel] with the **(Int)→Unit** shape.
 */
class OfflinePauseOrCancelAction(private val viewModel: OfflineManagementViewModel) : (Int) -> Unit {
    /**
     * The index goes straight through, with no range check here.
     */
    override fun invoke(item: Int) { viewModel.onPauseOrCancel(item) }
}
