package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineManagementViewModel

/**
 * Bound reference to [OfflineManagementViewModel.onDelete] with the **(Int)→Unit** shape.
 */
class OfflineDeleteAction(private val viewModel: OfflineManagementViewModel) : (Int) -> Unit {
    /**
     * The index goes straight through, with no range check here.
     */
    override fun invoke(item: Int) { viewModel.onDelete(item) }
}
