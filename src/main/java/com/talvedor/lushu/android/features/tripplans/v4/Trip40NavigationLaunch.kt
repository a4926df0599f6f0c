/*
 * The result of a launch: whether the map app opened, and an optional message.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40NavigationLaunch(val opened: Boolean, val message: String? = null)
