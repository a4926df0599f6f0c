package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row content slot that shows only the route's title.
 */
private class Trip40RouteTitle(
    private val route: Trip40OfficialRoute,
) : @Composable RowScope.() -> Unit {
    @Composable override fun RowScope.invoke() { Text(route.title) }
}
