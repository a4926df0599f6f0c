/*
 * Checks the format of claim ids and partner URLs.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commerceRequire
import java.net.URI
import java.util.Locale

fun requireClaimId(id: String) = commerceRequire(Regex("BC[0-9a-f]{20}").matches(id))

/**
 * A URL that fails to parse or has no host gives false. The host check rejects dotted numeric
 * hosts such as 10.0.0.1.
 */
fun safeBenefitPartnerUrl(url: String): Boolean = runCatching { URI(url) }.getOrNull()?.let {
    it.scheme == "https" && it.userInfo == null && it.fragment == null && it.port in setOf(-1, 443) &&
        it.host?.lowercase(Locale.ROOT)?.let { host -> host.contains('.') && !host.matches(Regex("[0-9.]+")) && !host.endsWith(".local") && !host.endsWith(".localhost") } == true
} ?: false
