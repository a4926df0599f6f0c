/*
 * Lists the failures the login flow reports, each carrying the message shown to the user; the
 * controller maps Expired, Account, Conflict and InvalidResponse to their own phases and every
 * other fault to UNKNOWN.
 */
package com.talvedor.lushu.android.features.weblogin

sealed class WebLoginFault(val userMessage: String) : Exception(userMessage) {
    data object Expired : WebLoginFault("二维码已过期，请在电脑刷新后重新扫码")
    data object Conflict : WebLoginFault("这次登录请求已变化，请在电脑刷新后重新扫码")
    data object Account : WebLoginFault("账号有变化，请返回我的，确认登录状态后重新扫码")
    data object Limited : WebLoginFault("操作较频繁，请稍后再试")
    data object Unavailable : WebLoginFault("暂时无法连接，请稍后继续确认这次请求")
    data object InvalidResponse : WebLoginFault("暂时无法确认这次登录请求，请在电脑刷新二维码后重试")
}
