package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.Composable

// Applies the theme and passes the plan, catalog and callbacks into the body.
@Composable
fun Trip40SearchScreen(
    plan: Trip40Plan,
    selectedIndex: Int?,
    onBack: () -> Unit,
    startTime: Long? = null,
    catalog: Trip40Catalog? = null,
    showHeader: Boolean = false,
    onDaysChanged: (List<Trip40Day>) -> Unit = {},
    onDaySelected: (Int) -> Unit = {},
    onQueryChanged: (String) -> Unit = {},
    onAdd: (dayIndex: Int, stop: Trip40Stop, isCustom: Boolean) -> Unit
) {
    Trip40Theme {
        // Arguments are passed by position, so this order must match the body's parameter list
        // whenever either signature changes.
        Trip40SearchScreenBody(plan, selectedIndex, onBack, startTime, catalog, showHeader, onDaysChanged, onDaySelected, onQueryChanged, onAdd)
    }
}
