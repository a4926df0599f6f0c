/*
 * Turns a tile address into the pixel rectangle of the full map image it covers, plus a
 * downsampling factor. maxZoom is the image's native resolution, and each lower zoom covers twice
 * as many source pixels per tile side. Missing config or out-of-range tiles give null.
 */
@file:JvmName("OfflineRouteTilesSourceKt")

package com.talvedor.lushu.android.features.offline

import android.graphics.Rect
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig

internal fun offlineMapImageTileRegion(
  config: RouteMapTileConfig,
  zoom: Int,
  col: Int,
  row: Int,
): OfflineMapImageTileRegion? {
  val widthPx = config.imageWidth?.takeIf { it > 0 } ?: return null
  val heightPx = config.imageHeight?.takeIf { it > 0 } ?: return null
  val tileSize = config.tileSize?.takeIf { it > 0 } ?: return null
  val minZ = config.minZoom ?: return null
  val maxZ = config.maxZoom ?: return null
  if (zoom !in minZ..maxZ || col < 0 || row < 0) return null

  val levelsFromNative = maxZ - zoom
  if (levelsFromNative < 0 || levelsFromNative >= 31) return null
  // tileSize 256, maxZoom 5, zoom 3 gives sampleSize 4 and 1024-pixel tiles; the < 31 check keeps
  // the shift inside Int.
  val sampleSize = 1 shl levelsFromNative
  val nativeTileSize = tileSize.toLong() * sampleSize
  val colL = col.toLong()
  val rowL = row.toLong()
  // Width 2500 with 1024-pixel tiles allows columns 0..2.
  if (colL > (widthPx.toLong() - 1L) / nativeTileSize) return null
  if (rowL > (heightPx.toLong() - 1L) / nativeTileSize) return null

  val left = colL * nativeTileSize
  val top = rowL * nativeTileSize
  // Edge tiles are clipped to the image, e.g. column 2 spans 2048..2500.
  val right = minOf(widthPx.toLong(), left + nativeTileSize)
  val bottom = minOf(heightPx.toLong(), top + nativeTileSize)
  return OfflineMapImageTileRegion(
    bounds = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()),
    sampleSize = sampleSize,
  )
}
