/*
 * Editing tools for the annotation screen; unlike the stroke tool, these include an eraser.
 */
package com.talvedor.lushu.android.features.routedetail.assets

enum class RouteMapEditTool { PEN, MARKER, ERASER }
