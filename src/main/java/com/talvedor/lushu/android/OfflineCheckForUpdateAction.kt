package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineManagementViewModel

/**
 * Bound reference to [OfflineManagementViewModel.checkForUpdate] with the **(Int)→Unit** shape.
 */
class OfflineCheckForUpdateAction(private val viewModel: OfflineManagementViewModel) : (Int) -> Unit {
    /**
     * The index goes straight through, with no range check here.
     */
    override fun invoke(item: Int) { viewModel.checkForUpdate(item) }
}
