package com.talvedor.lushu.android.features.offline

/**
 * Normalizes request paths for offline lookup: for a dynamic download-package
 * `files/<name>` request, the `version` query parameters are stripped so the entry resolves by a
 * stable path. Any other path is returned unchanged.
 */
object OfflineRequestPath {
  /**
   * The route id must be a positive number without leading zeros, and the file name must be a
   * single segment.
   */
  private val dynamicPath = Regex("^/app/routes/[1-9][0-9]*/download-package/files/[^/]+$")

  fun normalize(path: String): String {
    val queryIndex = path.indexOf('?')
    if (queryIndex < 0) {
      return path
    }
    val pathname = path.substring(0, queryIndex)
    if (!dynamicPath.matches(pathname)) {
      return path
    }

    val keptParams =
      path
        .substring(queryIndex + 1)
        .split('&')
        .filterNot { it.startsWith("version=") }
    return if (keptParams.isEmpty()) pathname else "$pathname?${keptParams.joinToString("&")}"
  }
}
