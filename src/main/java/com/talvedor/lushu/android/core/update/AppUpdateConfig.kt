/*
 * Describes a published app update: its version, notes, mandatory-update rules and per-channel
 * store destinations. hasUpdate compares version codes, and requiresUpdate builds on it, so no
 * update is mandatory unless a newer version exists. linksFor turns a channel and an installer
 * package into an ordered, de-duplicated list of links. Native store entries come first and the
 * generic download URLs come last, using helpers from the companion file.
 */
package com.talvedor.lushu.android.core.update

data class AppUpdateConfig(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val title: String,
    val releaseNotes: List<String>,
    val forceUpdate: Boolean,
    val minimumSupportedVersionCode: Int,
    val downloadUrl: String,
    val fallbackUrl: String?,
    val destinations: Map<String, UpdateDestination>
) {
    fun hasUpdate(currentVersionCode: Int): Boolean {
        return latestVersionCode > currentVersionCode
    }

    fun requiresUpdate(currentVersionCode: Int): Boolean {
        // The baseline counts only when the minimum is at least 1. For example, latest 8, minimum
        // 7 and current 5 give true even with forceUpdate false, while a minimum of 0 never
        // applies.
        val belowMandatoryBaseline = minimumSupportedVersionCode >= FIRST_VALID_VERSION_CODE &&
            currentVersionCode < minimumSupportedVersionCode
        return hasUpdate(currentVersionCode) && (forceUpdate || belowMandatoryBaseline)
    }

    fun linksFor(channel: String, installerPackage: String = ""): List<UpdateLink> {
        // If destinations lacks "official" as well, destination is null and only the global
        // download URLs are returned.
        val safeChannel = if (channel in destinations) channel else "official"
        val destination = destinations[safeChannel]
        // For "official", and any other channel without candidates, this is empty, so the
        // destination URL is used as-is.
        val packages = storePackagesFor(safeChannel, installerPackage)
        return buildList {
            if (destination != null) {
                if (packages.isNotEmpty()) {
                    packages.forEach {
                        // Every package gets the same native store URL, with a matching installer
                        // package ordered first.
                        add(UpdateLink(nativeStoreUrlFor(safeChannel), it))
                    }
                    // The destination URL is only added next to native store links when it is a web link.
                    if (destination.url.startsWith("https://")) {
                        add(UpdateLink(destination.url))
                    }
                } else {
                    // Without known store packages, the destination URL is used directly.
                    add(UpdateLink(destination.url))
                }
                destination.fallbackUrl?.let { add(UpdateLink(it)) }
            }
            // Always appended last; distinct then drops repeats while keeping the first
            // occurrence, so links are tried from most to least specific.
            add(UpdateLink(downloadUrl))
            fallbackUrl?.let { add(UpdateLink(it)) }
        }.distinct()
    }
}
