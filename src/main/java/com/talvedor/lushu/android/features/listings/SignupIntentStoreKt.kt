/*
 * Hashes a token into the owner id: SHA-256 of its UTF-8 bytes, as 64 lowercase hex characters.
 */
@file:JvmName("SignupIntentStoreKt")

package com.talvedor.lushu.android.features.listings

import java.security.MessageDigest

fun signupOwner(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
