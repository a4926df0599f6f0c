/*
 * One compression try: a JPEG quality from 0 to 100 and a size factor applied to both sides.
 */
package com.talvedor.lushu.android.features.share

data class ThumbCompressionAttempt(
    val quality: Int,
    val scale: Float,
)
