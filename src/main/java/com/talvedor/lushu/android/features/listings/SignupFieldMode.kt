/*
 * Controls whether a signup field is hidden, optional or required.
 */
package com.talvedor.lushu.android.features.listings

enum class SignupFieldMode { HIDDEN, OPTIONAL, REQUIRED }
