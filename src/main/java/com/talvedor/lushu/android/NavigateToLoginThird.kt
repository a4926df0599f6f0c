/*
 * Passes through to the NavHostController navigateToLogin extension.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private fun navigateToLoginThird(navController: NavHostController) {
    navController.navigateToLogin()
}
