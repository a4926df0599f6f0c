/*
 * Message text for annotations saved on the device but not the account.
 */
package com.talvedor.lushu.android.features.routedetail.assets

const val ANNOTATION_LOCAL_ONLY_PENDING = "标注已保存在本机，还没保存到账号；点这里再试一次"
