package com.talvedor.lushu.android

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.talvedor.lushu.android.features.payment.CommercePaymentConfirmation
import com.talvedor.lushu.android.features.payment.ReservationPaymentConfirmation
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.privacy.PreConsentPrivacyScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDayMapScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDayMapViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanOverviewScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanOverviewViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

@Composable
private fun PtlsAppScaffold(
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    startDestination: String
) {
    val context = LocalContext.current
    // Read once on first composition. After that it changes only when the user confirms consent.
    var showPrivacyConsent by remember { mutableStateOf(!PtlsLegalConsentAuthorization.hasAcceptedCurrentDocuments(context)) }
    val paymentViewModel: WeChatPayViewModel = viewModel()
    var pendingReservationConfirmation by remember { mutableStateOf<ReservationPaymentConfirmation?>(null) }
    var pendingCommerceConfirmation by remember { mutableStateOf<CommercePaymentConfirmation?>(null) }

    // Which screen shows first is decided by the caller through startDestination. This graph does
    // not pick it.
    NavHost(navController, startDestination) {
        composable(
            route = "tripPlanOverview/{planId}",
            arguments = listOf(
                navArgument("planId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            backStackEntry.arguments?.let { arguments ->
                val planId = arguments.getLong("planId")

                // The session identity is part of the key so a new login gets a fresh view model.
                val viewModel: TripPlanOverviewViewModel = viewModel(key = "plan-overview-$planId-${authState.value.sessionIdentity}")
                // Remembered callbacks keep the same identity across recompositions. The screen
                // gets a stable onBack rather than a new lambda each frame.
                val popBack = remember(navController) {
                    {
                        navController.popBackStack()
                        // popBackStack returns Boolean. Ending with Unit gives the lambda the ()
                        // -> Unit type that onBack expects.
                        Unit
                    }
                }

                val openDay = remember(navController, planId) {
                    { dayId: Long, edit: Boolean ->
                        navController.navigate("tripPlanDayMap/$planId/$dayId?edit=$edit")
                        Unit
                    }
                }

                TripPlanOverviewScreen(
                    planId = planId,
                    vm = viewModel,
                    onBack = popBack,
                    onOpenDay = openDay
                )
            }
        }

        composable(
            route = "tripPlanDayMap/{planId}/{dayId}?edit={edit}",
            arguments = listOf(
                navArgument("planId") { type = NavType.LongType },
                navArgument("dayId") { type = NavType.LongType },
                navArgument("edit") { defaultValue = false }
            )
        ) { backStackEntry ->
            backStackEntry.arguments?.let { arguments ->
                val planId = arguments.getLong("planId")

                val dayId = arguments.getLong("dayId")

                // Falls back to false when the route omits the edit query.
                val editMode = arguments.getBoolean("edit")
                // The key includes dayId, so each day gets its own view model, and session
                // identity, so a new login starts fresh.
                val viewModel: TripPlanDayMapViewModel = viewModel(key = "dayMap-$planId-$dayId-${authState.value.sessionIdentity}")
                val popBack = remember(navController) {
                    {
                        navController.popBackStack()
                        Unit
                    }
                }

                // Switching days replaces the current day map instead of stacking another one.
                val selectDay = remember(navController, planId, dayId, editMode, backStackEntry) {
                    { nextDayId: Long ->
                        if (nextDayId != dayId) {
                            navController.navigate("tripPlanDayMap/$planId/$nextDayId?edit=$editMode") {
                                // Popping this day's entry (inclusive) before pushing the next day
                                // keeps only one day map on the stack, so Back returns to the
                                // screen below it rather than the previously viewed day.
                                popUpTo(backStackEntry.destination.id) { inclusive = true }
                                // With launchSingleTop, a repeated navigation to the same day
                                // route reuses the top entry instead of adding a duplicate.
                                launchSingleTop = true
                            }
                        }

                        Unit
                    }
                }

                TripPlanDayMapScreen(
                    planId = planId,
                    dayId = dayId,
                    editMode = editMode,
                    vm = viewModel,
                    onBack = popBack,
                    onSelectDay = selectDay
                )
            }
        }

        composable("privacyConsent") {
            val confirmConsent = remember(navController) {
                {
                    navController.popBackStack()
                    // Leave the consent screen first, then clear the flag, so the popped entry
                    // never renders again with a stale value.
                    showPrivacyConsent = false
                    Unit
                }
            }

            // Keyed on the destination scope and context, so the callback is rebuilt when either
            // changes.
            val openPrivacyPolicy = remember(this@composable, context) {
                {
                    // startActivity throws when no installed app handles ACTION_VIEW for a web
                    // link. The catch shows an error message instead of crashing.
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.travel-app.example/legal/privacy-policy.html")
                            )
                        )
                    } catch (_: Throwable) {
                        OperationFeedbackCenter.show(
                            "未找到可打开网页的浏览器",
                            OperationFeedbackType.Error
                        )
                    }

                    Unit
                }
            }

            val openUserAgreement = remember(this@composable, context) {
                {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.travel-app.example/legal/user-agreement.html")
                            )
                        )
                    } catch (_: Throwable) {
                        OperationFeedbackCenter.show(
                            "未找到可打开网页的浏览器",
                            OperationFeedbackType.Error
                        )
                    }

                    Unit
                }
            }

            PreConsentPrivacyScreen(
                onConfirm = confirmConsent,
                onOpenPrivacyPolicy = openPrivacyPolicy,
                onOpenUserAgreement = openUserAgreement
            )
        }
    }

    // Each button clears the pending value before calling the view model, so the dialog leaves
    // composition on the next recomposition whatever the call does.
    pendingCommerceConfirmation?.let { confirmation ->
        CommercePaymentConfirmationDialog(
            confirmation = confirmation,
            onConfirm = {
                pendingCommerceConfirmation = null
                paymentViewModel.confirmCommercePayment(confirmation)
            },
            onDismiss = {
                pendingCommerceConfirmation = null
                paymentViewModel.dismissCommerceConfirmation()
            }
        )
    }

    pendingReservationConfirmation?.let { confirmation ->
        ReservationPaymentConfirmationDialog(
            confirmation = confirmation,
            onConfirm = {
                pendingReservationConfirmation = null
                paymentViewModel.confirmReservationPayment(confirmation)
            },
            onDismiss = {
                pendingReservationConfirmation = null
                paymentViewModel.dismissReservationConfirmation()
            }
        )
    }
}
