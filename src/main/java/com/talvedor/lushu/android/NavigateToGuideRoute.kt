/*
 * Opens the guide detail destination for one guide id.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

/**
 * 进入 route/{guideId} 详情页：popUpTo(main) 保留主页，launchSingleTop 避免重复入栈。
 */
private fun navigateToGuideRoute(navController: NavHostController, guideId: Int) {
    // Entries above main are popped before pushing.
    navController.navigate("route/$guideId") {
        popUpTo("main") { inclusive = false }
        launchSingleTop = true
    }
}
