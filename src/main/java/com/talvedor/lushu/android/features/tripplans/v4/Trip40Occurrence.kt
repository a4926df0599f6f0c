package com.talvedor.lushu.android.features.tripplans.v4

/** One navigable point of a day, at its position among them, in the role ORIGIN, STOP or RETURN. */
data class Trip40Occurrence(val stop: Trip40Stop, val position: Int, val role: String) {
    val id: String get() = stop.id
}
