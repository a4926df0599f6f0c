// Stand-in for the tiled-map library the app's high-resolution route map uses
// (ovh.plrapps.mapcompose), which no registry here serves: a small replacement written for the
// project, with only what it calls. A provider hands the PNG or JPEG bytes of one tile.
package ovh.plrapps.mapcompose.core

import java.io.InputStream

/** Tile [row], [col] of level [zoomLvl] (0 = smallest); null when the tile cannot be had. */
fun interface TileStreamProvider {
    suspend fun getTileStream(row: Int, col: Int, zoomLvl: Int): InputStream?
}
