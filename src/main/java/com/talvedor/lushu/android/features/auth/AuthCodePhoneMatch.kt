/*
 * Lists the outcomes AuthCodePhonePolicy.evaluate returns when checking a code against a phone.
 */
package com.talvedor.lushu.android.features.auth

enum class AuthCodePhoneMatch { Match, CodeNotRequested, PhoneChanged }
