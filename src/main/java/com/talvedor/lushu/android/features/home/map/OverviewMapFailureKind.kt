/*
 * Three failure categories: expired login, membership needed, or anything else.
 */
package com.talvedor.lushu.android.features.home.map

enum class OverviewMapFailureKind {
    LoginExpired,
    NeedsMembership,
    Other
}
