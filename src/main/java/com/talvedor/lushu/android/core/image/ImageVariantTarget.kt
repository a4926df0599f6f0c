/*
 * Image variant kinds, each paired with the key naming its entry in a variants JSON object.
 */
package com.talvedor.lushu.android.core.image

enum class ImageVariantTarget(val wireName: String) {
    Marker("marker"),
    MarkerPin("markerPin"),
    MarkerPinLight("markerPinLight"),
    MarkerPinDark("markerPinDark"),
    Thumbnail("thumbnail"),
    Grid("grid"),
    Card("card"),
    Display("display"),
    Original("original"),
}
