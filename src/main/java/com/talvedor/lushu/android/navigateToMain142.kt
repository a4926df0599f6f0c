/*
 * Returns to main, clearing every screen stacked above it.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

/**
 * 跳转到主页面
 */
private suspend fun navigateToMain142(navController: NavHostController) {
    navController.navigate("main") {
        // 弹出 main 之上的所有页面，保留 main 本身
        popUpTo("main") {
            inclusive = false
        }
        // After the pop main is on top, so it is reused, not duplicated.
        launchSingleTop = true
    }
}
