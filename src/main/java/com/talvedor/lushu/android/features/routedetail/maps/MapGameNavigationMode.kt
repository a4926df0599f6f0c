/*
 * Navigation modes; the backend receives each one's ordinal plus one.
 */
package com.talvedor.lushu.android.features.routedetail.maps

enum class MapGameNavigationMode { Route, SelectedPois, RouteAndPois }
