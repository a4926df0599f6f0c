/*
 * Pairs a looked-up place name with a lookup failure; either may be null.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal data class Trip40MapLookupResult(val name: String?, val failure: Trip40MapLookupFailure?)
