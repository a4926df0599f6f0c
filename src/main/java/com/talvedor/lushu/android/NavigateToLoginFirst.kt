/*
 * Passes through to the navigateToLogin extension on NavHostController.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private fun navigateToLoginFirst(navController: NavHostController) {
    navController.navigateToLogin()
}
