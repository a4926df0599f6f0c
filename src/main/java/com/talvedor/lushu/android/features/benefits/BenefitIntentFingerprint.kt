/*
 * Computes a keyed SHA-256 HMAC of a string and returns it as 64 lowercase hex characters. The key
 * lives in the Android Keystore and is created on the first call, so the same body gives the same
 * digest while the key exists.
 */
package com.talvedor.lushu.android.features.benefits

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

object BenefitIntentFingerprint {
    private const val ALIAS = "ptls_benefit_intent_v2"

    /**
     * Synchronized so that two first calls in this process cannot both generate a key for the
     * alias.
     */
    @Synchronized
    fun digest(body: String): String {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = store.getKey(ALIAS, null) as? SecretKey ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            "AndroidKeyStore",
        ).apply {
            init(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
        }.generateKey()
        val bytes = body.toByteArray(Charsets.UTF_8)
        return try {
            Mac.getInstance("HmacSHA256").run {
                init(key)
                doFinal(bytes).joinToString("") { "%02x".format(it) }
            }
        } finally {
            // The UTF-8 copy of the body is zeroed even when the MAC fails. The String itself is
            // unchanged.
            bytes.fill(0)
        }
    }
}
