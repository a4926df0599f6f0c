/*
 * Signals network recovery to the live session's routing, or to local routing when there is no
 * session.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal fun recoverNetwork(liveSession: Trip40LiveSession?, localRouting: Trip40Routing) {
    if (liveSession == null) localRouting.networkRecovered() else liveSession.routing.networkRecovered()
}
