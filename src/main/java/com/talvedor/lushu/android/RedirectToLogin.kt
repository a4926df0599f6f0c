/*
 * Composable that navigates to login once on entering composition; keying on Unit keeps
 * recomposition from repeating it.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

@Composable
internal fun RedirectToLogin(navController: NavHostController) {
    LaunchedEffect(Unit) {
        navController.navigateToLogin()
    }
}
