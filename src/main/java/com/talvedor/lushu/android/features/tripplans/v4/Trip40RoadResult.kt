/*
 * Distinguishes three outcomes: Ready carries a Trip40Drive, while Offline and Failed carry no
 * data.
 */
package com.talvedor.lushu.android.features.tripplans.v4

sealed interface Trip40RoadResult {
    data class Ready(val drive: Trip40Drive) : Trip40RoadResult
    data object Offline : Trip40RoadResult
    data object Failed : Trip40RoadResult
}
