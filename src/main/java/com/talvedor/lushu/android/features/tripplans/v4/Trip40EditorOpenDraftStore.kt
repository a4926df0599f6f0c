/*
 * Opens the account's draft store; a null token throws IllegalStateException.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context

private fun openDraftStore(context: Context, ownerToken: String?): Trip40DraftStore =
    Trip40DraftStore.forAccount(context, ownerToken ?: error("请登录后保存本机草稿"))
