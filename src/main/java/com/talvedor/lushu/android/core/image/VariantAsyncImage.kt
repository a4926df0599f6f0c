/*
 * Shows the image at the selection's preferred URL and, if that load fails and the selection
 * allows a runtime fallback, switches once to the fallback URL. A remembered flag, keyed on both
 * URLs and the target, picks the model, so a new selection starts over on its preferred URL.
 */
package com.talvedor.lushu.android.core.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

@Composable
fun VariantAsyncImage(
    selection: ImageAssetSelection,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    colorFilter: ColorFilter? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onRuntimeFallback: (() -> Unit)? = null,
    onError: (() -> Unit)? = null,
) {
    val preferredUrl = selection.preferredUrl
    val fallbackUrl = selection.fallbackUrl
    val target = selection.target
    // Starts on the fallback when there is no preferred URL, and then a load error can't switch
    // again.
    val fallbackRequested = remember(preferredUrl, fallbackUrl, target) {
        mutableStateOf(selection.preferredUrl == null)
    }
    AsyncImage(
        model = if (fallbackRequested.value) selection.fallbackUrl else selection.preferredUrl,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = colorFilter,
        onSuccess = { onSuccess?.invoke(it) },
        onError = {
            if (!fallbackRequested.value && selection.hasRuntimeFallback) {
                // Setting the flag recomposes with the fallback model, and a second error goes to
                // onError.
                fallbackRequested.value = true
                onRuntimeFallback?.invoke()
            } else {
                onError?.invoke()
            }
        },
    )
}
