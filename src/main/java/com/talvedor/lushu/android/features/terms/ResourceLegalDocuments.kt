/*
 * Holds a fixed, ordered list of legal documents, each a title paired with a web address, and
 * derives a shorter list from its first entries.
 */
package com.talvedor.lushu.android.features.terms

val resourceLegalDocuments: List<LegalDocument> = listOf(
    LegalDocument("用户服务协议", "https://www.travel-app.example/legal/user-agreement.html"),
    LegalDocument("隐私政策", "https://www.travel-app.example/legal/privacy-policy.html"),
    LegalDocument("内容使用与授权规则", "https://www.travel-app.example/legal/content-license.html"),
    LegalDocument("付费产品退订规则", "https://www.travel-app.example/mini-program/refund-policy.html"),
    LegalDocument("付费社群管理规范", "https://www.travel-app.example/legal/community-rules.html"),
    LegalDocument("版权与知识产权声明", "https://www.travel-app.example/legal/copyright.html"),
)

/**
 * take(2) keeps the first two entries, the user agreement and privacy policy, so reordering the
 * list above changes what this holds.
 */
val primaryLegalDocuments: List<LegalDocument> = resourceLegalDocuments.take(2)
