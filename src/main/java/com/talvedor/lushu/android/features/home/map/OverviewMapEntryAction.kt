package com.talvedor.lushu.android.features.home.map

internal enum class OverviewMapEntryAction {
    Open,
    ShowMemberGate
}
