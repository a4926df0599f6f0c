/*
 * Reads a plan by draft id, or gives null when there is no storage.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private fun loadSavedPlan(sourceStorage: Trip40DraftStorage?, sourceDraftId: String): Trip40Plan? = sourceStorage?.read(sourceDraftId)
