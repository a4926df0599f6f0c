/*
 * Opens guide detail through route/$guideId, the same way as navigateToGuideRoute.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private fun navigateToGuideRouteB(navController: NavHostController, guideId: Int) {
    navController.navigate("route/$guideId") {
        // Clears entries above main and keeps main.
        popUpTo("main") { inclusive = false }
        launchSingleTop = true
    }
}
