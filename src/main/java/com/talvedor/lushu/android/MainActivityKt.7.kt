package com.talvedor.lushu.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.util.Base64
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteAssetRouteInfo
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

private fun copyGiftClaimToken(
    context: Context,
    claimToken: String,
): Boolean {
    // A blank token returns false without showing any feedback.
    if (claimToken.isBlank()) {
        return false
    }

    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboard == null) {
        OperationFeedbackCenter.show(
            message = "暂时无法复制，请稍后重试",
            type = OperationFeedbackType.Error,
        )
        return false
    }
    // A throwing setPrimaryClip is caught, and either outcome shows exactly one message.
    return runCatching {
        val clip = ClipData.newPlainText("线路领取凭证", claimToken)
        // Mark the token as sensitive so the system clipboard preview hides it.
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        clipboard.setPrimaryClip(clip)
    }.isSuccess.also { copied ->
        OperationFeedbackCenter.show(
            message = if (copied) "领取凭证已复制，请尽快发给朋友" else "领取凭证复制失败，请重试",
            type = if (copied) OperationFeedbackType.Success else OperationFeedbackType.Error,
        )
    }
}

private fun maskedAccount(phone: String): String {
    // Only an 11-digit number starting with 1 is masked, e.g. "13812345678" → "138****5678".
    // Anything else shows a generic label.
    val normalized = phone.takeIf { it.matches(Regex("^1\\d{10}$")) }
    return if (normalized != null) {
        "${normalized.take(3)}****${normalized.takeLast(4)}"
    } else {
        "当前登录账号"
    }
}

/**
 * A null or non-positive identity never counts as current, even when both values match.
 */
fun routeSessionIsCurrent(
    capturedIdentity: Long?,
    currentIdentity: Long,
): Boolean = capturedIdentity != null && capturedIdentity > 0 && capturedIdentity == currentIdentity

fun NavController.navigateToLogin() {
    navigate("login") {
        launchSingleTop = true
    }
}

fun NavController.openLoginAfterSessionExpired() {
    navigate("login") {
        // Keeps "main" beneath login so backing out returns there, while launchSingleTop stops a
        // second login screen stacking on top.
        popUpTo("main") {
            inclusive = false
        }
        launchSingleTop = true
    }
}

/**
 * Segment order must match the guideId…originalUrl arguments of the route pattern. Booleans become
 * "true"/"false" for BoolType, and URLs are encoded because their "/" would split segments.
 */
internal fun assetRoute(
    prefix: String,
    route: RouteDetailData,
): String =
    listOf(
        prefix,
        route.id.toString(),
        route.isSignedIn.toString(),
        route.hasAccess.toString(),
        route.isFreeRoute.toString(),
        route.isPDFIncluded.toString(),
        encodeAssetValue(route.routeMapPreviewURL),
        encodeAssetValue(route.routeMapOriginalURL),
    ).joinToString("/")

// Encodes a value as a URL-safe path segment; "_" stands for a missing value.
private fun encodeAssetValue(value: String?): String =
    value?.toByteArray(Charsets.UTF_8)
        ?.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        ?: "_"

/**
 * Both "_" and undecodable text yield null instead of throwing. A lone "_" is never valid Base64,
 * so it cannot clash with an encoded URL.
 */
private fun decodeAssetValue(value: String?): String? =
    value
        ?.takeIf { it != "_" }
        ?.let { runCatching { String(Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8) }.getOrNull() }

private fun assetNavArguments(): List<NamedNavArgument> =
    listOf(
        navArgument("guideId") { type = NavType.IntType },
        navArgument("signedIn") { type = NavType.BoolType },
        navArgument("hasAccess") { type = NavType.BoolType },
        navArgument("freeRoute") { type = NavType.BoolType },
        navArgument("hasPdf") { type = NavType.BoolType },
        navArgument("previewUrl") { type = NavType.StringType },
        navArgument("originalUrl") { type = NavType.StringType },
    )

private fun NavBackStackEntry.toAssetRouteInfo(): RouteAssetRouteInfo? {
    // Without arguments there is no info, and missing booleans read as false.
    val args = arguments ?: return null
    val signedIn = args.getBoolean("signedIn")
    val hasAccess = args.getBoolean("hasAccess")
    val freeRoute = args.getBoolean("freeRoute")
    // Access takes precedence, and the free flag only chooses between states. For example, a free
    // route without access still gets the preview state.
    val accessState =
        when {
            hasAccess && freeRoute -> RouteAccessState.freeUnlocked(signedIn)
            hasAccess -> RouteAccessState.journeyAccess(signedIn = signedIn)
            else -> RouteAccessState.preview(signedIn, freeRoute)
        }
    return RouteAssetRouteInfo(
        accessState = accessState,
        hasPdfDownload = args.getBoolean("hasPdf"),
        previewUrl = decodeAssetValue(args.getString("previewUrl")),
        originalUrl = decodeAssetValue(args.getString("originalUrl")),
    )
}
