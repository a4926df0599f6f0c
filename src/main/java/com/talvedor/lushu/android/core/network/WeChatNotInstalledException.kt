/*
 * Exception whose fixed message userVisibleMessage shows unchanged.
 */
package com.talvedor.lushu.android.core.network

class WeChatNotInstalledException : RuntimeException("没有检测到微信，请先安装微信再支付")
