/*
 * Gates a hotel-booking feature in Compose on a server contract and builds its launch URL. A
 * response is accepted only when code is numeric 0 and data has numeric contractVersion 1 and
 * validForSeconds 60. huazhuLaunchUrl then accepts webUrl only for one https host and path with
 * exactly four non-blank query fields. HuazhuAvailabilityLifecycle marks the shared store
 * foreground and polls it while RESUMED. huazhuAvailable reads the store's state unless a
 * composition override is provided.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A non-null provided value makes huazhuAvailable return it without touching the store.
 */
val LocalHuazhuAvailableOverride = staticCompositionLocalOf<Boolean?> { null }
val huazhuWebTargets = HuazhuWebTargetCache()

fun huazhuContractData(raw: JsonElement): JsonObject? {
    val root = raw as? JsonObject ?: return null
    val code = root["code"] as? JsonPrimitive
    // The code must be a JSON number, so {"code":0} passes while {"code":"0"} returns null.
    if (code == null || code.isString || code.content != "0") return null
    val data = root["data"] as? JsonObject ?: return null
    if (!data.exactNumber("contractVersion", "1") || !data.exactNumber("validForSeconds", "60")) {
        return null
    }
    return data
}

private fun JsonObject.exactNumber(name: String, value: String): Boolean {
    val primitive = this[name] as? JsonPrimitive
    // The comparison is textual, so 1.0 or 60.0 would not match "1" or "60".
    return primitive != null && !primitive.isString && primitive.content == value
}

fun huazhuContractString(data: JsonObject, name: String): String? {
    val primitive = data[name] as? JsonPrimitive ?: return null
    // Numbers and booleans give null rather than their text.
    return if (primitive.isString) primitive.content else null
}

fun huazhuPausedResponse(raw: JsonElement): Boolean {
    val root = raw as? JsonObject ?: return false
    val code = root["code"] as? JsonPrimitive ?: return false
    // A missing or string code gives false; only the number 24010 counts as paused.
    return !code.isString && code.content == "24010"
}

@Composable
internal fun huazhuAvailable(): Boolean {
    LocalHuazhuAvailableOverride.current?.let { return it }
    val context = LocalContext.current
    val controller = HuazhuAvailabilityStore.shared(context)
    val state by controller.state.collectAsState()
    // Both the collected state and controller.available() must be true.
    return state.available && controller.available()
}

@Composable
fun HuazhuAvailabilityLifecycle(enabled: Boolean, cacheAuthority: Long) {
    val context = LocalContext.current
    val store = HuazhuAvailabilityStore.shared(context)
    val lifecycleOwner = LocalLifecycleOwner.current
    // This effect has the same keys as the launched effect, so any key change or leaving
    // composition turns foreground off.
    DisposableEffect(store, enabled, lifecycleOwner, cacheAuthority) {
        onDispose { store.foreground(false) }
    }
    LaunchedEffect(store, enabled, lifecycleOwner, cacheAuthority) {
        // When disabled, foreground is turned off and no polling starts.
        if (!enabled) {
            store.foreground(false)
            return@LaunchedEffect
        }
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            store.foreground(true)
            try {
                store.refresh()
                // Refresh again once a minute has passed since the last request started.
                while (isActive) {
                    val elapsed = store.now() - store.lastRequestStartedAt
                    val remaining = 60_000L - elapsed
                    // If the last request started 45_000 ms ago, remaining is 15_000, so the loop
                    // waits and rechecks; at 60_000 or more it refreshes at once.
                    if (remaining > 0) delay(remaining) else store.refresh()
                }
            } finally {
                // This runs when the lifecycle drops below RESUMED and the block is cancelled.
                store.foreground(false)
            }
        }
    }
}

fun huazhuLaunchUrl(raw: JsonElement): String? {
    val data = huazhuContractData(raw) ?: return null
    val value = huazhuContractString(data, "webUrl") ?: return null
    // Blank values and values with control characters are rejected before parsing.
    if (value.isBlank() || value.any { it.isISOControl() }) return null
    val url = value.toHttpUrlOrNull() ?: return null
    val fields = setOf("cardId", "travelType", "userNumber", "authorizeSign")
    val valid = url.scheme == "https" &&
        url.host == "htravelserver.huazhu.com" &&
        url.port == 443 &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        url.fragment == null &&
        url.encodedPath == "/authentication/basicLogin" &&
        url.queryParameterNames == fields &&
        fields.all { field ->
            val values = url.queryParameterValues(field)
            // Comparing the name set rejects extra or missing fields, and this check rejects
            // repeated fields such as two cardId values, as well as empty ones.
            values.size == 1 && !values.single().isNullOrBlank()
        }
    // The original string is returned, not a re-encoded url.toString().
    return value.takeIf { valid }
}

/**
 * Only host and path are checked, so any scheme, port or query matches.
 */
fun isHuazhuBookingTarget(value: String): Boolean {
    val url = value.toHttpUrlOrNull() ?: return false
    return url.host == "htravelserver.huazhu.com" && url.encodedPath == "/authentication/basicLogin"
}
