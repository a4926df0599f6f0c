/*
 * IOException thrown when a comment image cannot be resolved, fetched or accepted.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import java.io.IOException

class PoiOwnerImageUnavailable : IOException("留言图片不可用")
