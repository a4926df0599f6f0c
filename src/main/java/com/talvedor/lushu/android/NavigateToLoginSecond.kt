/*
 * Passes through to navigateToLogin on the given controller.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private fun navigateToLoginSecond(navController: NavHostController) {
    navController.navigateToLogin()
}
