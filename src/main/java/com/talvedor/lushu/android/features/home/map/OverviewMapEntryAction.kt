/*
 * Two entry choices: open the map, or show the member gate.
 */
package com.talvedor.lushu.android.features.home.map

enum class OverviewMapEntryAction {
    Open,
    ShowMemberGate
}
