package com.talvedor.lushu.android.features.home.map

internal enum class OverviewMapFailureKind {
    LoginExpired,
    NeedsMembership,
    Other
}
