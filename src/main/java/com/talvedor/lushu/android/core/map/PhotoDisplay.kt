package com.talvedor.lushu.android.core.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal data class PhotoDisplay(val selection: ImageAssetSelection?, val pinShaped: Boolean)
