/*
 * Keeps downloaded packages in a private SharedPreferences file, one JSON string per entry keyed
 * by the decimal route id, so saving a second package with the same route id replaces the first.
 * Reads decode each value through the codec and drop values that are not strings or fail to
 * decode. Each write comes in an asynchronous apply form and a blocking commit form that reports
 * success.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import android.content.SharedPreferences

object OfflineDownloadedPackageStore {
  private const val PreferencesName = "offline_downloaded_packages"

  private fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

  fun list(context: Context): List<OfflineDownloadedPackage> =
    preferences(context).all.values.mapNotNull {
      OfflineDownloadedPackageCodec.decode(it as? String)
    }

  /**
   * Keys are read without decoding, so this can include route ids whose stored value no longer
   * decodes.
   */
  internal fun storedRouteIds(context: Context): Set<Int> =
    preferences(context).all.keys.mapNotNull { it.toIntOrNull() }.toSet()

  fun save(context: Context, pkg: OfflineDownloadedPackage) {
    preferences(context).edit()
      .putString(pkg.routeId.toString(), OfflineDownloadedPackageCodec.encode(pkg))
      .apply()
  }

  fun saveCommitted(context: Context, pkg: OfflineDownloadedPackage): Boolean =
    preferences(context).edit()
      .putString(pkg.routeId.toString(), OfflineDownloadedPackageCodec.encode(pkg))
      .commit()

  fun delete(context: Context, routeId: Int) {
    preferences(context).edit().remove(routeId.toString()).apply()
  }

  fun deleteCommitted(context: Context, routeId: Int): Boolean =
    preferences(context).edit().remove(routeId.toString()).commit()
}
