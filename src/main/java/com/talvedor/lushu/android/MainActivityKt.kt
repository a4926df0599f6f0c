package com.talvedor.lushu.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.auth.LoginScreen

// Destination content for the login screen: terms and privacy pages open in the in-app web
// route, back pops the stack, and any other link is opened through the web route as well.
private fun loginScreenContent(
    model: AuthViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onTermsClick: () -> Unit = remember(navController) {
        { navController.navigate(webRoute("https://app.example/legal/user-agreement.html")) }
    }
    val onPrivacyClick: () -> Unit = remember(navController) {
        { navController.navigate(webRoute("https://app.example/legal/privacy-policy.html")) }
    }
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    val onOpenUrl: (String) -> Unit = remember(navController) {
        { url: String -> navController.navigate(webRoute(url)) }
    }
    LoginScreen(
        model,
        onTermsClick,
        onPrivacyClick,
        onBack,
        onOpenUrl,
    )
}
