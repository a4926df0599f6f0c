package com.talvedor.lushu.android.features.offline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.os.Build
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig
import com.talvedor.lushu.android.features.routedetail.assets.RouteAssetMapper
import com.talvedor.lushu.android.features.routedetail.assets.RouteMapTileContract
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Offline read model for the offline package's map tiles.
 *
 * [readConfig] returns the package's tile contract only when at least one tile
 * can be served from it; otherwise null. [openTileStream] prefers an indexed
 * MAP_TILE file and otherwise decodes the matching map image from the same
 * reader, region by region, as PNG output.
 */
object OfflineRouteTilesSource {

  /**
   * Yields null when the package cannot be opened as ready or when buildConfig rejects its tile
   * contract.
   */
  fun readConfig(
    context: Context,
    routeId: Int,
    nowMillis: Long = System.currentTimeMillis(),
    signedIn: Boolean = TokenStore.shared(context).readToken() != null,
  ): RouteMapTileContract? {
    return readyReader(context, routeId, nowMillis, signedIn)
      ?.let(::buildConfig)
  }

  /**
   * Reads the tile contract from the package's TILE_CONFIG file and returns it
   * only if the tile at the minimum zoom is indexed or a map image with the
   * configured dimensions is present.
   */
  internal fun buildConfig(reader: OfflinePackageReader): RouteMapTileContract? {
    val contract = (reader.jsonResult(OfflineFileRole.TILE_CONFIG) as? OfflineJsonReadResult.Ready)
      ?.let { RouteAssetMapper.tileContract(it.value) }
      ?: return null
    val config = contract.config ?: return null
    val probeZoom = config.minZoom ?: return null
    // Only the tile at column 0, row 0 of the minimum zoom is probed, so a tileUrl that returns
    // null there rejects the whole contract.
    val template = config.tileUrl(probeZoom, 0, 0) ?: return null
    val indexed = reader.fileForPath(template, OfflineFileRole.MAP_TILE) != null
    // An indexed probe tile alone is enough. Otherwise a map image of exactly the configured size
    // must exist.
    if (!indexed && matchingMapImage(reader, config) !is OfflineMapImageMatchResult.Found) return null
    return contract
  }

  /**
   * @param readSession passed through to [OfflineRouteAccess.openForGuideId];
   *     null by default.
   * @param openIndexedTileFile opens an indexed tile file; defaults to
   *     [openIndexedTile].
   * @param decodeImage decodes a tile region from the map image; defaults to
   *     [decodeMapImageTile].
   */
  internal fun openTileStream(
    context: Context,
    routeId: Int,
    config: RouteMapTileConfig,
    zoom: Int,
    col: Int,
    row: Int,
    nowMillis: Long = System.currentTimeMillis(),
    signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    readSession: OfflineTileReadSession? = null,
    openIndexedTileFile: (File) -> OfflineIndexedTileOpenResult =
      { file -> openIndexedTile(file) },
    decodeImage: (File, OfflineMapImageTileRegion) -> OfflineMapImageDecodeResult =
      ::decodeMapImageTile,
  ): InputStream? {
    val url = config.tileUrl(zoom, col, row) ?: return null
    // The tileUrl check runs first, so a coordinate it rejects never opens the package.
    val reader = readyReader(context, routeId, nowMillis, signedIn, readSession) ?: return null

    // An indexed file that fails to open does not end the request. The tile is then cut from the
    // map image instead.
    reader.fileForPath(url, OfflineFileRole.MAP_TILE)?.let { file ->
      when (val indexed = openIndexedTileFile(file)) {
        is OfflineIndexedTileOpenResult.Ready -> return indexed.stream
        else -> {
          // Fall through to the map-image decode.
        }
      }
    }

    // The region is computed before any image is scanned, so an out-of-range tile returns null
    // without touching MAP_IMAGE files.
    val region = offlineMapImageTileRegion(config, zoom, col, row) ?: return null
    val matchedFile = when (val match = matchingMapImage(reader, config)) {
      OfflineMapImageMatchResult.Missing -> return null
      OfflineMapImageMatchResult.ReadFailed -> return null
      is OfflineMapImageMatchResult.Found -> match.file ?: return null
    }
    return when (val decoded = decodeImage(matchedFile, region)) {
      is OfflineMapImageDecodeResult.Ready -> decoded.stream
      OfflineMapImageDecodeResult.InvalidImage -> null
      OfflineMapImageDecodeResult.ReadFailed -> null
    }
  }

  /**
   * Opens an indexed MAP_TILE file; read and security failures are reported as
   * [OfflineIndexedTileOpenResult.ReadFailed].
   */
  internal fun openIndexedTile(
    file: File,
    open: (File) -> InputStream = File::inputStream,
  ): OfflineIndexedTileOpenResult {
    return try {
      // The opened stream is handed to the caller, who must close it.
      OfflineIndexedTileOpenResult.Ready(open(file))
    } catch (_: IOException) {
      OfflineIndexedTileOpenResult.ReadFailed
    } catch (_: SecurityException) {
      OfflineIndexedTileOpenResult.ReadFailed
    }
  }

  /**
   * Finds the first MAP_IMAGE file whose decoded width and height exactly equal
   * the config's image width and height.
   */
  internal fun matchingMapImage(
    reader: OfflinePackageReader,
    config: RouteMapTileConfig,
  ): OfflineMapImageMatchResult {
    val files = try {
      reader.files(OfflineFileRole.MAP_IMAGE)
    } catch (_: IOException) {
      return OfflineMapImageMatchResult.ReadFailed
    } catch (_: SecurityException) {
      return OfflineMapImageMatchResult.ReadFailed
    }
    // A candidate that cannot be decoded marks the result as a read failure
    // unless a later candidate matches.
    var sawReadFailure = false
    for (file in files) {
      val matches = try {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the header is read. Non-positive bounds mean the file could
        // not be decoded.
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
          sawReadFailure = true
          false
        } else {
          // Sizes must match exactly, because tile regions are computed in the configured image's
          // pixel space.
          options.outWidth == config.imageWidth &&
            options.outHeight == config.imageHeight
        }
      } catch (_: IllegalArgumentException) {
        sawReadFailure = true
        false
      } catch (_: SecurityException) {
        // A failing candidate must not reject a later one that matches.
        sawReadFailure = true
        false
      }
      if (matches) return OfflineMapImageMatchResult.Found(file)
    }
    return if (sawReadFailure) OfflineMapImageMatchResult.ReadFailed else OfflineMapImageMatchResult.Missing
  }

  internal fun decodeMapImageTile(
    image: File,
    region: OfflineMapImageTileRegion,
  ): OfflineMapImageDecodeResult {
    return try {
      // Region decoding keeps the original full-map bitmap out of memory. This
      // is done on demand per request instead of caching a whole route bitmap.
      val decoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // API 31 and above use the overload without the deprecated isShareable flag.
        BitmapRegionDecoder.newInstance(image.absolutePath)
      } else {
        @Suppress("DEPRECATION")
        BitmapRegionDecoder.newInstance(image.absolutePath, false)
      } ?: return OfflineMapImageDecodeResult.InvalidImage
      // The nested finally blocks recycle the decoder and bitmap on every exit, including the
      // early InvalidImage returns.
      try {
        val bitmap = decoder.decodeRegion(
          region.bounds,
          BitmapFactory.Options().apply {
            inSampleSize = region.sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
          },
        ) ?: return OfflineMapImageDecodeResult.InvalidImage
        try {
          val body = ByteArrayOutputStream()
          // PNG is lossless, so the quality argument has no effect.
          if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, body)) {
            OfflineMapImageDecodeResult.InvalidImage
          } else {
            // The encoded tile is held fully in memory, so the returned stream needs no file
            // handle and the bitmap can be recycled at once.
            OfflineMapImageDecodeResult.Ready(ByteArrayInputStream(body.toByteArray()))
          }
        } finally {
          bitmap.recycle()
        }
      } finally {
        decoder.recycle()
      }
    } catch (_: IOException) {
      OfflineMapImageDecodeResult.ReadFailed
    } catch (_: SecurityException) {
      OfflineMapImageDecodeResult.ReadFailed
    } catch (_: IllegalArgumentException) {
      // Argument and state errors from the decoder, such as a region outside the image, count as a
      // bad image rather than a read failure.
      OfflineMapImageDecodeResult.InvalidImage
    } catch (_: IllegalStateException) {
      OfflineMapImageDecodeResult.InvalidImage
    }
  }

  private fun readyReader(
    context: Context,
    routeId: Int,
    nowMillis: Long,
    signedIn: Boolean,
    readSession: OfflineTileReadSession? = null,
  ): OfflinePackageReader? {
    val result = OfflineRouteAccess.openForGuideId(context, routeId, nowMillis, signedIn, readSession)
    // Any open result other than Ready yields null.
    return (result as? OfflineOpenResult.Ready)?.reader
  }

}
