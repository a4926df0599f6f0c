/*
 * Opens the route screen for a guide id.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private fun NavHostController.navigateToGuide(guideId: Int) {
    navigate("route/$guideId") {
        // Pops back to main, which itself stays on the stack.
        popUpTo("main") {
            inclusive = false
        }
        launchSingleTop = true
    }
}
