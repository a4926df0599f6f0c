/*
 * Holds the pin chosen for each theme; V1 holds one selection twice.
 */
package com.talvedor.lushu.android.core.image

data class MapPinImages(
    val light: ImageAssetSelection,
    val dark: ImageAssetSelection,
    val style: MapPinStyle
) {
    fun forTheme(night: Boolean): ImageAssetSelection = if (night) dark else light
}
