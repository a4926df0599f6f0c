package ovh.plrapps.mapcompose.api

/**
 * Stable identity of one tile cell.
 */
public data class TileDetailKey(
    val level: Int,
    val row: Int,
    val col: Int,
    val subSample: Int,
)
