/*
 * Holds the terms version, its dates, and the Chinese consent and purchase wording shown around
 * purchases.
 */
package com.talvedor.lushu.android.features.terms

object ResourceTerms {
    /**
     * This is also PurchaseConsentGate's default version, and CONSENT_LABEL and
     * PURCHASE_CONFIRMATION repeat it as literal text, so all three must change together.
     */
    const val VERSION = "V2026.11"
    const val PUBLISHED_ON = "2026-10-27"
    const val EFFECTIVE_ON = "2026-11-03"
    const val CONSENT_LABEL = "我已阅读并同意《用户服务协议》《隐私政策》（V2026.11）"
    const val CONSENT_REQUIRED = "请先阅读并同意《用户服务协议》《隐私政策》"
    const val MEMBERSHIP_AGREE_NOTICE = "点击“同意协议并开通”即表示您已阅读并同意《用户服务协议》《隐私政策》"
    const val MEMBERSHIP_AGREE_ACTION = "同意协议并开通"
    const val PARTNER_BENEFIT = "赠送 · 以合作期为准"
    val preview: Boolean
        get() = false
    const val PURCHASE_NOTICE = "购买须知：本商品为数字内容，开通后即可查看，不适用七日无理由退货。" +
        "付费内容仅支持在平头路书 App 及小程序内查看，App 支持离线下载（仅限 App 内无网查看），不提供文件导出、打印或纸质资料。一个账号同一时间仅可在一台设备登录 App。7日内且未使用的可申请退款，扣除10%手续费；已查看、已离线下载或已加入会员群即视为已使用，不予退款。华住会等合作权益为赠送权益，以合作期为准。"
    const val OFFLINE_NOTICE = "离线内容仅可在平头路书 App 内无网络时查看，不生成文件，不能导出或打印。"
    const val PURCHASE_CONFIRMATION = "我已阅读并同意《用户服务协议》《隐私政策》（V2026.11）"
    const val PREVIEW_NOTICE = "当前页面仅供协议功能预览，暂不支持购买。"
    /**
     * Replaces the word for lifelong with the word for permanent throughout the text.
     */
    fun permanentWording(text: String) = text.replace("终身", "永久")
}
