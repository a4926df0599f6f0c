/*
 * Runs the manifest step of an offline download. It fetches a route manifest only while the given
 * token still matches the account's current token. It then refreshes or clears the model's
 * manifest cache and updates the model's state.
 */
package com.talvedor.lushu.android.features.offline

internal suspend fun loadManifestStep(
    token: String?,
    model: OfflineDownloadViewModel,
    routeId: Int,
) {
    // A null or stale token yields LoginExpired without calling fetchManifestOutcome.
    val outcome = if (token == null || model.accountSource.token() != token) {
        OfflineDownloadViewModel.ManifestOutcome(null, OfflinePackageDownloadResult.LoginExpired)
    } else {
        model.fetchManifestOutcome(routeId, token)
    }
    // Checked again after the suspending fetch, because the account token may change while it
    // runs.
    val tokenChanged = token == null || token != model.accountSource.token()
    // A manifest fetched for a token that is no longer current is not cached.
    val manifest = outcome.manifest.takeUnless { tokenChanged }
    if (manifest != null) {
        model.cachedManifest = manifest
        model.cachedManifestAtMs = System.currentTimeMillis()
        model.cachedManifestToken = token
    } else {
        // cachedManifestAtMs is left unchanged; the null manifest and token mark the cache empty.
        model.cachedManifest = null
        model.cachedManifestToken = null
    }
    // The state gets the uncached manifest as well, with tokenChanged telling it whether the
    // manifest is stale.
    model._state.value = model._state.value.afterManifestResponse(outcome.manifest, outcome.failure, tokenChanged)
}
