/*
 * Spreads overlapping map bubbles apart by repeatedly checking every pair of boxes and sharing out
 * the push needed to separate them along their shallower overlap axis. Each box spans x minus left
 * to x plus right, and y minus top to y plus bottom. Shifts are stored per bubble and fed back
 * into later pairs within the same pass. Passes stop after MAX_PASSES, or earlier once a whole
 * pass moves no bubble by more than 0.001 px.
 */
package com.talvedor.lushu.android.core.map

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 区域气泡防碰撞算法纯逻辑。
 *
 * 输入各气泡的圆心 x像素、圆心 y像素、上下左右包络半径、重要度权重和钉住标记，
 * 输出每个气泡的 dx像素、dy像素位移。本算法用分离轴求两轴上的
 * 相交深度，并沿深度最小的轴把两个气泡推开。
 */
object RegionBubbleSpread {

    data class Footprint(
        val x: Float,
        val y: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val weight: Float = 1f,
        val pinned: Boolean = false,
    )

    data class Offset(
        val dx: Float,
        val dy: Float,
    )

    private const val MAX_PASSES = 80

    fun resolve(
        items: List<Footprint>,
        gapPx: Float,
        maxShiftPx: Float,
    ): List<Offset> {
        val count = items.size
        val shiftX = FloatArray(count)
        val shiftY = FloatArray(count)
        // With fewer than two items there is no pair to test, so every offset is zero.
        if (count < 2) return List(count) { Offset(0f, 0f) }

        // Pairs are fixed in order, and each new shift is used at once by the pairs after it. One
        // push can open a fresh overlap that a later pass then resolves.
        for (pass in 0 until MAX_PASSES) {
            var moved = false
            for (firstIndex in 0 until count) {
                for (secondIndex in firstIndex + 1 until count) {
                    val first = items[firstIndex]
                    val second = items[secondIndex]
                    // A pinned item never takes any share of a push, so a pair with both pinned
                    // has nothing to move.
                    if (first.pinned && second.pinned) continue

                    val firstX = first.x + shiftX[firstIndex]
                    val firstY = first.y + shiftY[firstIndex]
                    val secondX = second.x + shiftX[secondIndex]
                    val secondY = second.y + shiftY[secondIndex]
                    // gapPx is added to the overlap, so boxes closer than the gap still count as
                    // overlapping. For example, x spans 0..10 and 12..22 with gap 4 give 10 - 12 +
                    // 4 = 2 px to push.
                    val overlapX = min(firstX + first.right, secondX + second.right) -
                        max(firstX - first.left, secondX - second.left) +
                        gapPx
                    val overlapY = min(firstY + first.bottom, secondY + second.bottom) -
                        max(firstY - first.top, secondY - second.top) +
                        gapPx
                    // The boxes are apart only if some axis has no overlap. Both depths must be
                    // positive before anything moves.
                    if (overlapX <= 0f || overlapY <= 0f) continue

                    // SAT 分离轴：沿穿透深度最小的轴分开。
                    val axisX = overlapX <= overlapY
                    val requiredMove = if (axisX) overlapX else overlapY
                    val direction = if (axisX) {
                        val firstCenter = firstX + (first.right - first.left) / 2f
                        val secondCenter = secondX + (second.right - second.left) / 2f
                        // When the centers are equal, direction is 1, so second moves positive and
                        // first moves negative.
                        if (secondCenter < firstCenter) -1f else 1f
                    } else {
                        val firstCenter = firstY + (first.bottom - first.top) / 2f
                        val secondCenter = secondY + (second.bottom - second.top) / 2f
                        if (secondCenter < firstCenter) -1f else 1f
                    }
                    // The 0.01 floor keeps the weight sum positive, so zero or negative weights
                    // cannot divide by zero.
                    val firstWeight = first.weight.coerceAtLeast(0.01f)
                    val secondWeight = second.weight.coerceAtLeast(0.01f)
                    // The lighter bubble moves more. Weights 3 and 1 give first a share of 1/4, so
                    // first moves 25% of the push and second moves 75%.
                    val firstShare = when {
                        first.pinned -> 0f
                        second.pinned -> 1f
                        else -> secondWeight / (firstWeight + secondWeight)
                    }
                    val firstDelta = direction * -1f * requiredMove * firstShare
                    val secondDelta = direction * requiredMove * (1f - firstShare)
                    if (axisX) {
                        // Clamping to ±maxShiftPx can leave an overlap unresolved. A change under
                        // 0.001 px then does not set moved, so the loop may end with boxes still
                        // touching.
                        val nextFirst = (shiftX[firstIndex] + firstDelta)
                            .coerceIn(-maxShiftPx, maxShiftPx)
                        val nextSecond = (shiftX[secondIndex] + secondDelta)
                            .coerceIn(-maxShiftPx, maxShiftPx)
                        if (abs(nextFirst - shiftX[firstIndex]) > 0.001f ||
                            abs(nextSecond - shiftX[secondIndex]) > 0.001f
                        ) {
                            moved = true
                        }
                        shiftX[firstIndex] = nextFirst
                        shiftX[secondIndex] = nextSecond
                    } else {
                        val nextFirst = (shiftY[firstIndex] + firstDelta)
                            .coerceIn(-maxShiftPx, maxShiftPx)
                        val nextSecond = (shiftY[secondIndex] + secondDelta)
                            .coerceIn(-maxShiftPx, maxShiftPx)
                        if (abs(nextFirst - shiftY[firstIndex]) > 0.001f ||
                            abs(nextSecond - shiftY[secondIndex]) > 0.001f
                        ) {
                            moved = true
                        }
                        shiftY[firstIndex] = nextFirst
                        shiftY[secondIndex] = nextSecond
                    }
                }
            }
            if (!moved) break
        }
        return List(count) { index ->
            Offset(shiftX[index], shiftY[index])
        }
    }
}
