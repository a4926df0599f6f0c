package ovh.plrapps.mapcompose.api

/**
 * Current viewport state.
 */
public data class TileDetailSnapshot(
    val generation: Long,
    val expected: Set<TileDetailKey>,
    val drawn: Set<TileDetailKey>,
    val failed: Set<TileDetailKey>,
)
