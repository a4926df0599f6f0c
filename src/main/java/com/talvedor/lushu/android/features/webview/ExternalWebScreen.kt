/*
 * Shows an https web page inside the app in a WebView, with a top bar, a progress bar, a source
 * label and a failure panel with retry. ExternalWebScreen holds the screen's state in Compose
 * state objects and hands them to WebScreenChromeClient and WebScreenViewClient, which update them
 * as the page loads. A LaunchedEffect turns going offline or ten seconds of loading into a
 * failure. Web location requests go through a WebLocationPermissionGate, an in-app dialog and, if
 * needed, the system permission request. The helper functions at the end derive the source host,
 * its label, the failure text and whether the current URL may be handed to an outside browser.
 */
package com.talvedor.lushu.android.features.webview

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsCircleIconButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.components.hasLocationPermission
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.delay
import java.net.URI

@Composable
fun ExternalWebScreen(
    url: String,
    title: String = "",
    onClose: () -> Unit,
) {
    // Only https URLs are accepted. Anything else returns right away with a plain message, before
    // any state, WebView or gate is created.
    if (!url.startsWith("https://")) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("链接无效，无法打开", color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    val context = LocalContext.current

    // 页面级网络感知: 离线时停止加载并标记失败.
    val networkAvailable = rememberNetworkAvailable()
    // The WebView is remembered, so its view client is built once per instance. Passing this State
    // object, and not the Boolean, lets the client read the latest network status instead of the
    // value from when it was built.
    val latestNetworkAvailable = rememberUpdatedState(networkAvailable)

    // 当前真实主文档 URL (来源标签与浏览器入口判定基于它).
    val currentUrl = remember(url) { mutableStateOf(url) }
    val sourceHost = remember(currentUrl.value) { externalWebSourceHost(currentUrl.value) }

    // 加载进度 / 失败 / 重试 / 菜单 等展示型状态.
    val progress = remember(url) { mutableIntStateOf(0) }
    val isLoading = remember(url) { mutableStateOf(true) }
    // This starts as the caller's title and is handed to the chrome client as resolvedTitle, so
    // the page's own title can replace it.
    val pageTitle = remember(url, title) { mutableStateOf<String?>(title) }
    val failureReason = remember(url) { mutableStateOf<ExternalWebFailureReason?>(null) }
    // This has no key, so it survives URL changes. The menu is only shown once the page has loaded
    // without failure.
    val showMenu = remember { mutableStateOf(false) }
    // 为 true 时重试需重建 WebView, 否则仅 reload.
    val reopenOnRetry = remember(url) { mutableStateOf(false) }
    // 递增此 key 强制重建 gate 与 WebView.
    val reloadKey = remember(url) { mutableIntStateOf(0) }

    // 页面定位授权 gate: 按 WebView 实例 (reloadKey) 与 URL 隔离.
    val gate = remember(reloadKey.intValue, url) {
        WebLocationPermissionGate(
            entryUrl = url,
            currentUrl = { currentUrl.value },
            privacyAccepted = { PrivacyConsentStore.isAccepted(context) },
        )
    }

    // 当前挂起的定位授权弹窗请求.
    val locationRequest = remember(gate) { mutableStateOf<WebLocationRequest?>(null) }

    // Counts location as on if either the GPS or the network provider is enabled.
    fun systemLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // 系统权限请求期间保存 (gate, 请求 id); 回调时仅在该请求仍挂起时处理.
    val pendingLocation = remember { mutableStateOf<Pair<WebLocationPermissionGate, Long>?>(null) }
    // The result map is ignored. Permission and the system location switch are queried again after
    // the system dialog closes.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        val pending = pendingLocation.value
        // The pending entry is cleared before resolving, so a later tap on Allow may launch a new
        // system request.
        pendingLocation.value = null
        // A request whose gate was replaced, or that was already settled, is dropped here instead
        // of being resolved twice.
        if (pending != null && pending.first.isPending(pending.second)) {
            // This is used only to decide on the toast. The resolve call below reads permission
            // and the provider state again.
            val located = hasLocationPermission(context) && systemLocationEnabled(context)
            pending.first.resolve(pending.second, true, hasLocationPermission(context), systemLocationEnabled(context))
            if (!located) {
                Toast.makeText(
                    context,
                    "未获得位置，可在网页手动选择城市，或开启定位后重试",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    // WebView：进度/标题/定位 -> WebScreenChromeClient; 导航/错误 -> WebScreenViewClient.
    val webView = remember(url, reloadKey.intValue) {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // This works together with the chrome client, which routes page geolocation prompts
            // through the gate.
            settings.setGeolocationEnabled(true)
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            // HTTPS 页面内的 HTTP 资源一律阻止.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // The chrome client writes progress, loading state, title and the current URL into the
            // shared state objects above.
            webChromeClient = WebScreenChromeClient(
                owner = this,
                locationGate = gate,
                currentUrl = currentUrl,
                locationRequest = locationRequest,
                progress = progress,
                isLoading = isLoading,
                resolvedTitle = pageTitle,
            )
            // The view client sets failureReason and isLoading, and sets reopenOnRetry through
            // renderProcessGone, so the next retry rebuilds the WebView.
            webViewClient = WebScreenViewClient(
                locationGate = gate,
                currentUrl = currentUrl,
                locationRequest = locationRequest,
                failureReason = failureReason,
                isLoading = isLoading,
                progress = progress,
                currentNetworkAvailable = latestNetworkAvailable,
                renderProcessGone = reopenOnRetry,
            )
            // The first load starts as soon as the instance is built, before it is attached to the
            // layout.
            loadUrl(url)
        }
    }

    // 离开组合或 WebView 重建时释放 gate 与旧实例.
    DisposableEffect(webView) {
        // Keyed on webView, so each rebuilt instance disposes the previous one and its gate.
        WebViewDisposable(gate, webView)
    }

    // 离线立即停止加载并标记失败; 在线时加载超过 10 秒判为超时.
    LaunchedEffect(networkAvailable, isLoading.value, failureReason.value) {
        // Going offline ends the load at once with Offline, whatever its progress.
        if (!networkAvailable) {
            webView.stopLoading()
            failureReason.value = ExternalWebFailureReason.Offline
            isLoading.value = false
            return@LaunchedEffect
        }
        // Changes to isLoading or failureReason restart this effect and cancel the pending delay.
        // The ten seconds therefore run from the last change of those keys. Example: the load
        // starts at t=0 with no change; at t=10s it is still loading, so the result is Timeout. If
        // a Load failure arrives at t=4s, the check fails and nothing is overwritten.
        if (isLoading.value && failureReason.value == null) {
            delay(10_000)
            // The state is checked again after the delay, because the load may have finished or
            // failed meanwhile.
            if (isLoading.value && failureReason.value == null) {
                webView.stopLoading()
                failureReason.value = ExternalWebFailureReason.Timeout
                isLoading.value = false
            }
        }
    }

    // 返回: WebView 历史优先, 无历史则关闭外链页.
    val goBackOrClose: () -> Unit = {
        if (webView.canGoBack()) webView.goBack() else onClose()
    }

    // Both the entry URL and the current page URL must pass the query-key check. This value is
    // taken at composition time and decides whether browser entries are shown.
    val canOpenBrowser = externalWebCanOpenInBrowser(url) && externalWebCanOpenInBrowser(currentUrl.value)
    val openInBrowser: () -> Unit = {
        if (externalWebCanOpenInBrowser(url) && externalWebCanOpenInBrowser(currentUrl.value)) {
            try {
                // The current page URL is opened, not the entry URL.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl.value)))
            } catch (_: Throwable) {
                // 无可用浏览器时静默忽略.
            }
        }
    }

    // System back follows the same path as the top-bar back button: WebView history first, then
    // close.
    BackHandler {
        goBackOrClose()
    }

    // The dialog is shown while a request set by the chrome client is waiting.
    val request = locationRequest.value
    if (request != null) {
        // The same action handles both dismissing the dialog and Cancel. It is remembered per gate
        // and request, so each new request gets its own.
        val decline = remember(gate, request) { DeclineLocationAction(gate, request, locationRequest) }
        AlertDialog(
            onDismissRequest = decline,
            confirmButton = {
                TextButton(onClick = {
                    locationRequest.value = null
                    // 系统定位关闭时直接拒绝, 并提示开启定位.
                    if (!systemLocationEnabled(context)) {
                        // With location off, the request is settled at once without asking for
                        // system permission.
                        gate.resolve(request.id, false, false, false)
                        Toast.makeText(
                            context,
                            "系统定位已关闭，请开启后重试，或在网页手动选择城市",
                            Toast.LENGTH_LONG,
                        ).show()
                    } else if (hasLocationPermission(context)) {
                        // The permission is already held and location is on, so the request is
                        // granted without the system dialog.
                        gate.resolve(request.id, true, true, true)
                    } else if (gate.isPending(request.id) && pendingLocation.value == null) {
                        // The gate and request id are stored before launching, so the callback can
                        // check that this exact request is still waiting.
                        pendingLocation.value = gate to request.id
                        locationPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    } else {
                        // 请求已失效或已有系统权限请求在途: 拒绝本次.
                        gate.resolve(request.id, false, false, false)
                    }
                }) { Text("允许") }
            },
            dismissButton = {
                TextButton(onClick = decline) { Text("取消") }
            },
            title = { Text("允许网页使用位置") },
            text = { Text("网页由合作方提供，需要位置以继续功能。您可在此网页自行选择城市。") },
            containerColor = PtlsColors.pageBackground,
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().background(PtlsColors.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null or blank title falls back to the generic label.
        PtlsTopBar(
            title = pageTitle.value.orEmpty().ifBlank { "网页" },
            leading = {
                PtlsCircleBackButton(onClick = goBackOrClose)
            },
            trailing = {
                if (!isLoading.value && failureReason.value == null) {
                    // This Box anchors the dropdown menu to the more button.
                    Box {
                        PtlsCircleIconButton(
                            icon = PtlsFinalIcon.MoreHoriz,
                            contentDescription = "更多",
                            onClick = { showMenu.value = true },
                        )
                        DropdownMenu(
                            expanded = showMenu.value,
                            onDismissRequest = { showMenu.value = false },
                        ) {
                            // The browser entry is hidden when either URL carries a sensitive
                            // query key.
                            if (canOpenBrowser) {
                                DropdownMenuItem(text = { Text("在浏览器打开当前页") }, onClick = {
                                    showMenu.value = false
                                    openInBrowser()
                                })
                            }
                            // Closing is always offered, even when the browser entry is hidden.
                            DropdownMenuItem(text = { Text("关闭外链网页") }, onClick = {
                                showMenu.value = false
                                onClose()
                            })
                        }
                    }
                } else {
                    // 加载中或失败态: 直接提供关闭按钮.
                    PtlsCircleIconButton(
                        icon = PtlsFinalIcon.Close,
                        contentDescription = "关闭",
                        onClick = onClose,
                    )
                }
            },
        )

        // 顶部进度条: 仅加载中渲染
        if (isLoading.value) {
            // Progress is kept as 0–100 and mapped to 0–1 here. For example, 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { progress.intValue / 100f },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = PtlsColors.brandGreen,
                trackColor = PtlsColors.brandGreen.copy(alpha = 0.10f),
            )
        }

        // 来源标签: 展示主文档当前来源.
        if (failureReason.value == null) {
            // The source label is hidden while the failure panel is shown.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(PtlsColors.surfaceCard)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                PtlsFinalIcon(
                    PtlsFinalIcon.Globe,
                    Modifier.size(11.dp),
                    PtlsColors.tertiaryText,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = externalWebSourceLabel(sourceHost),
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // 主体: 失败面板, 或 WebView (加载中叠加骨架屏)
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                failureReason.value != null -> {
                    ExternalWebFailurePanel(
                        reason = failureReason.value ?: return@Box,
                        onRetry = {
                            if (networkAvailable) {
                                // The flags are reset before reloading, so the timeout effect
                                // restarts and measures the new attempt.
                                failureReason.value = null
                                isLoading.value = true
                                progress.intValue = 0
                                // After the render process is gone, the old instance cannot be
                                // reloaded. Incrementing reloadKey rebuilds the gate and the
                                // WebView through their remember keys, and the new instance loads
                                // the URL itself.
                                if (reopenOnRetry.value) {
                                    reopenOnRetry.value = false
                                    reloadKey.intValue++
                                } else {
                                    // The normal retry path reloads the existing instance and
                                    // keeps its history.
                                    webView.reload()
                                }
                            }
                        },
                        onOpenBrowser = if (canOpenBrowser) openInBrowser else null,
                        canRetry = networkAvailable,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> {
                    // 加载中保持 WebView 在树上但不可见, 完成后切换为可见.
                    AndroidView(
                        factory = { webView },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            view.visibility = if (isLoading.value) {
                                // INVISIBLE keeps the view laid out, so it goes on loading under
                                // the skeleton.
                                android.view.View.INVISIBLE
                            } else {
                                android.view.View.VISIBLE
                            }
                        },
                    )
                    // The skeleton is drawn after the WebView in the same Box, so it covers it
                    // until loading ends.
                    if (isLoading.value) {
                        ExternalWebLoadingSkeleton(modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

/**
 * WebView 加载失败面板.
 */
@Composable
private fun ExternalWebFailurePanel(
    reason: ExternalWebFailureReason,
    onRetry: () -> Unit,
    onOpenBrowser: (() -> Unit)?,
    canRetry: Boolean,
    modifier: Modifier = Modifier,
) {
    // The panel's background hides anything behind it across the whole body area.
    Box(
        modifier = modifier.background(PtlsColors.pageBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(56.dp).background(PtlsColors.surfaceCard, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(
                    PtlsFinalIcon.CloudOff,
                    Modifier.size(26.dp),
                    PtlsColors.tertiaryText,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The headline is fixed, and the reason-specific text comes from
            // externalWebFailureMessage.
            Text("页面没有加载出来", color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Text(
                externalWebFailureMessage(reason),
                color = PtlsColors.tertiaryText,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(14.dp))
            // When retry is not possible, the button is drawn at 45% opacity and its click is
            // disabled, without removing it.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(PtlsColors.brandGreenLight, PtlsColors.brandGreen),
                        ),
                    )
                    .graphicsLayer { alpha = if (canRetry) 1f else 0.45f }
                    .clickable(enabled = canRetry, role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 30.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("重新加载", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The browser link is shown only when the caller passes a handler, which it does only
            // when the URL passes the query check.
            if (onOpenBrowser != null) {
                Text(
                    text = "用浏览器打开试试",
                    color = PtlsColors.brandGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp)
                        .clickable(role = Role.Button, onClick = onOpenBrowser)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** 失败原因 -> 面向用户的提示文案. */
fun externalWebFailureMessage(reason: ExternalWebFailureReason): String = when (reason) {
    // The when is exhaustive over the reasons, so adding a reason without a message fails to
    // compile.
    ExternalWebFailureReason.Offline ->
        "没有网络，恢复连接后可重新加载。App 其他功能不受影响。"
    ExternalWebFailureReason.Timeout ->
        "页面响应时间过长，可能是网络不稳或对方页面暂时打不开。"
    ExternalWebFailureReason.Load ->
        "可能是网络不稳，或对方页面暂时打不开。App 其他功能不受影响。"
}

/**
 * 加载中的占位骨架屏.
 */
@Composable
private fun ExternalWebLoadingSkeleton(modifier: Modifier = Modifier) {
    // The layout is one 130dp block, then three 56dp rows with 10dp gaps.
    Column(
        modifier = modifier
            .background(PtlsColors.pageBackground)
            .padding(start = 14.dp, end = 14.dp, top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp)),
        )
        Spacer(Modifier.height(10.dp))
        repeat(3) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (it == 2) 0.7f else 1f)
                    .height(56.dp)
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** 提取 URL 主机名 (去掉 www. 前缀); 无法解析或为空时返回 null. */
fun externalWebSourceHost(url: String): String? {
    val host = try {
        URI(url).host?.removePrefix("www.")
    } catch (_: Throwable) {
        null
    }
    // An empty or blank host is also treated as unknown.
    return host?.takeIf { it.isNotBlank() }
}

/** 来源标签: 按主文档域名区分自营页面与合作方页面. */
fun externalWebSourceLabel(host: String?): String = when {
    // A null host gives the unknown-source label.
    host == null -> "页面来源 · 网址未知"
    // A domain matches exactly or as a subdomain through the leading dot. A name that only ends in
    // the same letters, without the dot, falls through to the general partner label.
    host == "huazhu.com" || host.endsWith(".huazhu.com") -> {
        "远行册会员可享协议价 88 折＋免费双早，具体以预订页为准。\n页面由华住提供，支付与售后由华住负责。"
    }
    // Two in-app domains, with their subdomains, get the in-app label together with the host.
    host == "ownsite-cn.example" || host.endsWith(".ownsite-cn.example") ||
        host == "ownsite-com.example" || host.endsWith(".ownsite-com.example") -> {
        "远行册页面 · $host"
    }
    else -> "页面由合作方提供 · $host · 支付与售后由对方负责"
}

/**
 * 判断 URL 是否允许转到外部浏览器打开: query 中含敏感参数 (token/sign/手机号等) 时拒绝,
 * 无法解析时同样拒绝.
 */
fun externalWebCanOpenInBrowser(url: String): Boolean {
    // A URL that cannot be parsed is never handed to the browser.
    val uri = try {
        URI(url)
    } catch (_: Throwable) {
        return false
    }
    // A URL without a query is always allowed.
    val query = uri.rawQuery ?: return true
    // Each &-separated pair is reduced to its key, case-folded, and compared with the set.
    // Example: "a=1&Token=x" gives key "token", so the result is false. An empty query "?" yields
    // the key "", which is allowed.
    return query.split('&').none { pair ->
        val key = pair.substringBefore('=').lowercase()
        key in SENSITIVE_QUERY_KEYS
    }
}

/**
 * The entries are lowercase to match the lowercased keys they are compared with.
 */
private val SENSITIVE_QUERY_KEYS = setOf(
    "usernumber", "authorizesign", "mobile", "phone", "token", "sign", "signature",
)
