package com.talvedor.lushu.android.core.config

/**
 * Where the backend is. Its address is a setting, the system property `ptls.backend` (the tests and
 * the launcher set it to the backend they start), and points at this machine when unset.
 */
object AppConfig {
    private val backend: String = System.getProperty("ptls.backend", "http://localhost:8080").trimEnd('/')

    /** Retrofit's base: business paths follow the "/lx-api" prefix that the interceptors strip. */
    val API_BASE_URL: String = "$backend/lx-api/"

    /** Relative image paths are appended after a "/" (ImageVariantSelector.normalizeUrl). */
    val IMAGE_BASE_URL: String = "$backend/lx-images"

    /** Business codes that mean the token expired or is unknown (see CommerceFailure, BenefitFailure). */
    val TOKEN_EXPIRED_CODES: Set<Int> = setOf(10020, 10021)
}
