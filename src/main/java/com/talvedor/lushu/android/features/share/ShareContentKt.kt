package com.talvedor.lushu.android.features.share

/**
 * For example, Route with id 7 gives a link containing type=route&id=7.
 */
fun buildAppShareUrl(type: ShareContentType, id: Long): String =
    "https://www.app-share.example/app/?type=${type.query}&id=$id&from=app_share"
