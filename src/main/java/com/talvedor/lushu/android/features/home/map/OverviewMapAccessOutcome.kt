package com.talvedor.lushu.android.features.home.map

internal enum class OverviewMapAccessOutcome {
    Load,
    NeedsLocation,
    ShowMemberGate,
    Leave
}
