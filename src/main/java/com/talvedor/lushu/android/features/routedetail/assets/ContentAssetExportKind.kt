/*
 * The two export kinds, each with its button label text.
 */
package com.talvedor.lushu.android.features.routedetail.assets

enum class ContentAssetExportKind(val button: String) {
    ORIGINAL_MAP("保存原图"),
    PDF("导出 PDF"),
}
