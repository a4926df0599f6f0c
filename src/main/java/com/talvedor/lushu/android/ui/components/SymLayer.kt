/*
 * One drawing layer: path data, fill and stroke codes, stroke width, caps, joins, alpha and fill
 * rule.
 */
package com.talvedor.lushu.android.ui.components

internal class SymLayer(
    val d: String,
    val fill: String,
    val stroke: String,
    val width: Float,
    val round: Boolean,
    val roundJoin: Boolean,
    val alpha: Float,
    val evenOdd: Boolean,
)
