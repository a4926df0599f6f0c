/*
 * Lists the four primary actions the trip plan workbench can offer.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripPlanWorkbenchPrimaryAction {
    AddPoint,
    Generate,
    ResolveOverflow,
    Retry
}
