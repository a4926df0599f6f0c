/*
 * Lists the three tone choices for workbench buttons.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripPlanWorkbenchButtonTone { Brand, Dim, Warn }
