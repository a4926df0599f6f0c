/*
 * Reads the "new" draft from the given storage, else from the account store when no catalog is
 * given, else returns null.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context

internal suspend fun loadSavedDraft(
    draftStorage: Trip40DraftStorage?,
    catalog: Trip40Catalog?,
    context: Context,
): Trip40Plan? = (draftStorage ?: if (catalog == null) Trip40DraftStore.forCurrentAccount(context) else null)
    ?.read("new")
