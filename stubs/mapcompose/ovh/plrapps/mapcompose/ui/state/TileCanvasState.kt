// Stand-in for the tiled-map library's tile canvas (ovh.plrapps.mapcompose), which no registry
// here serves: a small replacement written for the project. It works out which tiles the viewport
// needs, loads them from every layer's provider, keeps the decoded images, and reports each change
// of the visible set (expected, drawn, failed) to the tile detail observer.
package ovh.plrapps.mapcompose.ui.state

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ovh.plrapps.mapcompose.api.TileDetailKey
import ovh.plrapps.mapcompose.api.TileDetailSnapshot

internal class TileCanvasState(private val state: MapState) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Decoded tiles, one image per layer in layer order. */
    val tiles = mutableStateMapOf<TileDetailKey, List<ImageBitmap>>()
    private val loading = mutableSetOf<TileDetailKey>()
    private val failed = mutableSetOf<TileDetailKey>()
    private var expected = emptySet<TileDetailKey>()
    private var generation = 0L

    /** The level drawn at [scale], and how much its tiles are subsampled below the smallest level. */
    fun levelFor(scale: Float): Pair<Int, Int> {
        val top = state.levelCount - 1
        // Level l holds the image at 2^(l - top) of full size; the sharpest level not finer than
        // needed is taken.
        val wanted = top + ceil(log2(scale.toDouble().coerceAtLeast(1e-6))).toInt()
        val level = wanted.coerceIn(0, top)
        val subSample = if (wanted < 0) (-wanted).coerceAtMost(8) else 0
        return level to subSample
    }

    /** Full-resolution pixels one tile of [level] spans. */
    fun tileSpan(level: Int): Double = state.tileSize * 2.0.pow(state.levelCount - 1 - level)

    /** Called on every viewport change: a new visible set starts a new generation. */
    fun update() {
        val viewport = state.viewport
        if (viewport.width <= 0 || viewport.height <= 0 || state.layers.isEmpty()) return
        val scale = state.currentScale
        val (level, subSample) = levelFor(scale)
        val span = tileSpan(level) * scale
        val scroll = state.currentScroll
        val rows = ceil(state.fullHeight * scale / span).toInt()
        val cols = ceil(state.fullWidth * scale / span).toInt()
        val visible = buildSet {
            for (row in floor(scroll.y / span).toInt().coerceAtLeast(0) until ceil((scroll.y + viewport.height) / span).toInt().coerceAtMost(rows)) {
                for (col in floor(scroll.x / span).toInt().coerceAtLeast(0) until ceil((scroll.x + viewport.width) / span).toInt().coerceAtMost(cols)) {
                    add(TileDetailKey(level, row, col, subSample))
                }
            }
        }
        if (visible == expected) return
        expected = visible
        generation += 1
        // Tiles of other levels or out of view are let go, so memory follows the viewport.
        tiles.keys.retainAll(visible)
        failed.retainAll(visible)
        visible.filter { it !in tiles && it !in loading && it !in failed }.forEach(::load)
        publish()
    }

    suspend fun retryFailedTiles(cells: Set<TileDetailKey>): Boolean {
        val retry = cells.filter { it in failed && it in expected }
        if (retry.isEmpty()) return false
        withContext(Dispatchers.Main.immediate) {
            failed.removeAll(retry.toSet())
            retry.forEach(::load)
            publish()
        }
        return true
    }

    fun shutdown() {
        scope.cancel()
        tiles.clear()
        loading.clear()
    }

    private fun load(key: TileDetailKey) {
        loading += key
        val providers = state.layers.map { it.second }
        scope.launch {
            val images = try {
                providers.map { provider ->
                    withContext(Dispatchers.IO) {
                        provider.getTileStream(key.row, key.col, key.level)?.use { stream ->
                            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 1 shl key.subSample })
                        }?.asImageBitmap()
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                null
            }
            loading -= key
            if (key !in expected) return@launch
            if (images == null || images.any { it == null }) failed += key else tiles[key] = images.filterNotNull()
            publish()
        }
    }

    private fun publish() {
        val snapshot = TileDetailSnapshot(generation, expected, expected intersect tiles.keys, expected intersect failed)
        state.lastTileDetailSnapshot = snapshot
        state.tileDetailObserver?.invoke(snapshot)
    }
}
