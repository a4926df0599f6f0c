/*
 * Property reference to OfflineManagedRoute.routeId that reads the value by casting the receiver,
 * so any other receiver fails the cast.
 */
package com.talvedor.lushu.android.features.offline

import kotlin.jvm.internal.PropertyReference1Impl

private object RouteIdProperty : PropertyReference1Impl(
    OfflineManagedRoute::class.java,
    "routeId",
    "getRouteId()I",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as OfflineManagedRoute).routeId
}
