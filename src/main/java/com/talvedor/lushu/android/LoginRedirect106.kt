/*
 * Zero-argument callback that calls navigateToLogin on the navigation controller it was built
 * with.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavHostController

private class LoginRedirect106(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateToLogin()
    }
}
