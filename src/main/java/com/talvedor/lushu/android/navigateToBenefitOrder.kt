/*
 * Opens the benefit order route for orderId, replacing the caller's screen on the back stack.
 */
package com.talvedor.lushu.android

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * 导航到权益订单页，并移除当前页面
 */
private suspend fun navigateToBenefitOrder(navController: NavHostController, orderId: String, entry: NavBackStackEntry) {
    navController.navigate("benefitOrder/$orderId") {
        popUpTo(entry.destination.id) {
            // Inclusive pops the entry's own destination too, so back skips it.
            inclusive = true
        }
    }
}
