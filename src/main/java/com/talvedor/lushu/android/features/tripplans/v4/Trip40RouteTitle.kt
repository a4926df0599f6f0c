/*
 * Holds one official route and shows its title as Text, callable only inside a RowScope.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class Trip40RouteTitle(
    private val route: Trip40OfficialRoute,
) {
    @Composable fun RowScope.Content() { Text(route.title) }
}
