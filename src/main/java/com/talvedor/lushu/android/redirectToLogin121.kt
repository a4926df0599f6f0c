/*
 * Forwards the controller to navigateToLogin to reach the login screen.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

/**
 * 跳转到登录页面
 */
private suspend fun redirectToLogin121(navController: NavHostController) {
    navController.navigateToLogin()
}
