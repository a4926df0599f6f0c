/*
 * Five membership states with no payload; because the interface is sealed, an exhaustive when must
 * handle each one.
 */
package com.talvedor.lushu.android.features.home

sealed interface HomeMembershipState {
    data object Syncing : HomeMembershipState

    data object Inactive : HomeMembershipState

    data object Active : HomeMembershipState

    data object ActiveLimited : HomeMembershipState

    data object Failed : HomeMembershipState
}
