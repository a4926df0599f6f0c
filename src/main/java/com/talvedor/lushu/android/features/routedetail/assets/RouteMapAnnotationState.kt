/*
 * Immutable annotation editor state holding strokes, tool, color, widths, opacity and sync status,
 * with two derived read-only values for the drawing width and the status line.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class RouteMapAnnotationState(
    val strokes: List<RouteMapAnnotationStroke> = emptyList(),
    val editTool: RouteMapEditTool = RouteMapEditTool.PEN,
    val color: String = "#b8683f",
    val penWidth: Float = 4f,
    val markerWidth: Float = 20f,
    val opacity: Float = 0.75f,
    val isAnnotating: Boolean = false,
    val canUndo: Boolean = false,
    val syncState: RouteMapAnnotationSyncState = RouteMapAnnotationSyncState.IDLE,
    val hasOlderVersion: Boolean = false,
    val message: String? = null,
) {
    /**
     * MARKER selects markerWidth (20 by default); any other tool, PEN included, gets penWidth (4
     * by default).
     */
    val activeWidth: Float
        get() = if (editTool == RouteMapEditTool.MARKER) markerWidth else penWidth

    val statusText: String
        get() = message ?: when (syncState) {
            RouteMapAnnotationSyncState.IDLE -> "标注将先保存到本机"
            RouteMapAnnotationSyncState.LOCAL_ONLY -> "已保存到本机"
            RouteMapAnnotationSyncState.SAVING -> "保存中…"
            RouteMapAnnotationSyncState.SYNCED -> "已保存到账号"
            RouteMapAnnotationSyncState.FAILED -> "保存失败 · 已留在本机"
            RouteMapAnnotationSyncState.TOO_LARGE -> "标注内容太多，无法保存，请删减后再试"
            RouteMapAnnotationSyncState.CONFLICT -> "账号里已有另一个版本，这次的改动还没保存到账号"
        }
}
