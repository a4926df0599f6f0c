/*
 * Opens the route detail screen for guideId, keeping main beneath it.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

/**
 * 导航到路线详情页
 */
private suspend fun navigateToGuide(navController: NavHostController, guideId: Int) {
    navController.navigate("route/$guideId") {
        // 导航到路线详情时，清除栈中 main 之上的所有页面
        // 这样在路线详情页点返回直接回到 main，而不会回到之前的其他详情页
        popUpTo("main") {
            inclusive = false
        }
        // Avoids stacking a second copy when that destination is already on top.
        launchSingleTop = true
    }
}
