/*
 * Prompts about a conflict only when local edits are dirty, a decoded remote layer shares this
 * identity's client annotation id, and its updatedAt differs from any known server baseline.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal object RouteMapAnnotationConflict {
    fun shouldPrompt(
        dirty: Boolean,
        local: RouteMapAnnotationLayer?,
        remote: RouteMapCloudRecord?,
        identity: RouteMapAnnotationIdentity,
        serverBaseline: Double?
    ): Boolean {
        if (!dirty || local == null || remote == null) return false
        val remoteLayer = remote.layer ?: return false
        if (remote.clientAnnotationId != identity.clientAnnotationId) return false
        if (serverBaseline != null && remoteLayer.updatedAt == serverBaseline) return false
        return true
    }
}
