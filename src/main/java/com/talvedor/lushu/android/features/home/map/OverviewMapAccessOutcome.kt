/*
 * Four outcomes: load, need location, show member gate, or leave.
 */
package com.talvedor.lushu.android.features.home.map

enum class OverviewMapAccessOutcome {
    Load,
    NeedsLocation,
    ShowMemberGate,
    Leave
}
