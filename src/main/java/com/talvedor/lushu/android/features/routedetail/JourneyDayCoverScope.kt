package com.talvedor.lushu.android.features.routedetail

/** Cache/generation identity. Auth scope is part of identity. */
data class JourneyDayCoverScope(val sessionIdentity: Long, val signedIn: Boolean)
