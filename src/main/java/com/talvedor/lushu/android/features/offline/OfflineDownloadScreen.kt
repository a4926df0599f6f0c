/*
 * Renders the offline-download page for one route from a single OfflineDownloadPageState and
 * reports every user action through callbacks, so the page holds no download or manifest logic of
 * its own. The main composable picks exactly one body from a fixed order of cases: manifest issue,
 * lock row, loading notice, empty notice, or the package list with its network line, progress,
 * failure card and download button. While state.isDownloading is true it asks for confirmation
 * before leaving and keeps the host Activity's window awake, and it drops both once downloading
 * stops or the page leaves composition. The small helpers below format the downloaded-card texts,
 * draw rows and notices, and map item kinds to icons; the only local state is the leave-dialog
 * flag and the loading notice's seconds counter.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.terms.ResourceTerms
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import kotlinx.coroutines.delay

/**
 * Everything shown is read from state on each recomposition, and each action goes straight to a
 * callback. onManage defaults to a no-op, so the downloaded card stays clickable but does nothing
 * unless the caller supplies it. Because onDownload is also wired to the failure card's retry
 * button, a retry sends the same callback as the first download.
 */
@Composable
fun OfflineDownloadScreen(
    state: OfflineDownloadPageState,
    onToggle: (OfflinePackageItemKind) -> Unit,
    onDownload: () -> Unit,
    onUnlock: () -> Unit,
    onLogin: () -> Unit,
    onRetryManifest: () -> Unit,
    onBack: () -> Unit,
    onManage: () -> Unit = {}
) {
    // Local flag that is true only after a back request during a download. It uses remember, not
    // rememberSaveable, so it is not kept across Activity recreation.
    var confirmLeave by remember { mutableStateOf(false) }
    // The system back (through BackHandler) and the top-bar back button both route through this
    // lambda. That way either path opens the dialog instead of leaving while a download runs, and
    // calls onBack directly when nothing is downloading.
    val onBackRequest: () -> Unit = {
        if (state.isDownloading) confirmLeave = true else onBack()
    }
    // This handler intercepts back only while downloading and before the dialog is up. When idle,
    // back falls through to whatever handler sits below this screen, so onBack is not called from
    // here. While the dialog is open, back reaches the AlertDialog and clears the flag through
    // onDismissRequest.
    BackHandler(enabled = state.isDownloading && !confirmLeave) { onBackRequest() }
    // Clears the flag once a download ends. Without this, a flag left at true would disable the
    // BackHandler. It would also make the dialog reappear the moment the next download starts.
    LaunchedEffect(state.isDownloading) { if (!state.isDownloading) confirmLeave = false }
    val activityContext = LocalContext.current
    // Walks the ContextWrapper chain to the hosting Activity. A null result makes window null, and
    // every flag call below is then skipped through the safe calls.
    val activity = activityContext.findActivity()
    val window = activity?.window
    // 下载期间保持屏幕常亮
    DisposableEffect(window, state.isDownloading) {
        if (state.isDownloading) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Compose runs onDispose before restarting the effect with new keys and when the screen
        // leaves composition. So the keep-screen-on flag never outlives this page or a replaced
        // window, even if the page is left in the middle of a download.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // The dialog needs both conditions. If the download finishes while the dialog is open, the
    // dialog simply disappears and onBack is not called.
    if (confirmLeave && state.isDownloading) {
        // Confirming clears the flag and then calls onBack. Cancelling, tapping outside or
        // pressing back only clear it, which re-enables the BackHandler for the next request.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("下载还没完成，立即离开吗？") },
            text = { Text("离开后，下载会中断，离线内容不会生成。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        onBack()
                    },
                    modifier = Modifier.testTag("offline_download_confirm_leave")
                ) {
                    Text(
                        text = "立即离开",
                        color = PtlsColors.brandGreen,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLeave = false },
                    modifier = Modifier.testTag("offline_download_stay")
                ) {
                    Text(
                        text = "再等等",
                        color = PtlsColors.secondaryText
                    )
                }
            },
            modifier = Modifier.testTag("offline_download_leave_dialog")
        )
    }
    // The outer background depends on the theme: pageBackground in dark theme, secondaryBackground
    // otherwise.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (PtlsColors.isDarkTheme) PtlsColors.pageBackground else PtlsColors.secondaryBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top-bar button uses onBackRequest rather than onBack, so it gets the same leave
        // confirmation as the system back.
        PtlsTopBar(
            title = "离线下载",
            leading = { PtlsCircleBackButton(onClick = onBackRequest) }
        )
        // navigationBarsPadding comes before verticalScroll, so the inset pads the scrolling
        // viewport and the last content is not hidden behind the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // header
            val hasRealContent = state.items.isNotEmpty() && state.manifestIssue == null
            // The header badge appears only when the item list is non-empty and no manifest issue
            // is set. For example, while the manifest is still loading with no items, the title
            // shows without the badge.
            OfflineDownloadHeader(state.routeTitle, hasRealContent, state.items.map { it.kind })
            Spacer(Modifier.height(11.dp))
            // The already-downloaded card is shown above every body case below, including the
            // issue and lock cases, whenever a local download exists.
            val localDownload = state.localDownload
            if (localDownload != null) {
                OfflineDownloadedCard(localDownload, onManage)
                Spacer(Modifier.height(11.dp))
            }
            val issue = state.manifestIssue
            // The order of branches is the priority. A manifest issue wins even over not being
            // entitled, and entitlement is checked before loading. The loading notice appears only
            // while no items have arrived. Example: entitled, no issue, no items and
            // isLoadingManifest false gives the EMPTY notice.
            when {
                // 清单拿不到：权益/登录/暂不可用 各有针对性动作
                issue != null -> OfflineManifestIssueNotice(issue, onUnlock, onLogin, onRetryManifest)
                !state.isEntitled -> OfflineLockRow(onUnlock)
                state.items.isEmpty() && state.isLoadingManifest -> OfflineManifestLoadingNotice()
                state.items.isEmpty() -> OfflineManifestIssueNotice(OfflineManifestIssue.EMPTY, onUnlock, onLogin, onRetryManifest)
                else -> {
                    // package rows
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(PtlsShapes.large)
                            .background(PtlsColors.raisedSurface)
                            .padding(horizontal = 13.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Row taps are ignored while downloading, so the selection cannot change
                        // mid-download. The rows still draw as clickable.
                        state.items.forEach { item ->
                            OfflinePackageRow(item) { if (!state.isDownloading) onToggle(item.kind) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    OfflineNetLine(state)
                    // The progress card depends only on downloadProgress being non-null, not on
                    // isDownloading. Any progress the state still carries after a download stops
                    // is therefore still shown.
                    val progress = state.downloadProgress
                    if (progress != null) {
                        Spacer(Modifier.height(10.dp))
                        OfflineDownloadProgressCard(progress)
                    }
                    if (state.isDownloading) {
                        Text(
                            text = OFFLINE_DOWNLOAD_KEEP_OPEN_HINT,
                            color = PtlsColors.secondaryText,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .testTag("offline_download_keep_open_hint")
                        )
                    }
                    // The no-export/no-print notice is shown only while ResourceTerms.preview is
                    // true.
                    if (ResourceTerms.preview) {
                        // 离线内容仅 App 内无网查看（禁导出 / 打印）。
                        Text(
                            text = "离线内容仅可在平头路书 App 内无网络时查看，不生成文件，不能导出或打印。",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    val downloadIssue = state.downloadIssue
                    // The failure card replaces the download button only when idle. If a new
                    // download starts while downloadIssue is still set, the button with its
                    // progress label is shown instead.
                    if (!state.isDownloading && downloadIssue != null) {
                        // 下载失败：显式失败态，可重试
                        OfflineDownloadFailureCard(downloadIssue, onDownload)
                    } else {
                        // Label precedence: verifying first, then a percentage once not preparing,
                        // otherwise a generic label, which also covers null progress. Example:
                        // percent 42, preparing false, verifying false gives "下载中 42%". When idle,
                        // the label shows the selected total, which can be a zero size if nothing
                        // is selected.
                        val downloadText = if (state.isDownloading) {
                            val p = state.downloadProgress
                            when {
                                p != null && p.verifying -> "正在校验完整性…"
                                p != null && !p.preparing -> "下载中 ${p.percent}%"
                                else -> "下载中…"
                            }
                        } else {
                            "离线下载（${formatOfflinePackageSize(state.selectedTotalBytes())}）"
                        }
                        // The button is disabled during a download or when no item is selected;
                        // its label still renders in both cases.
                        val canDownload = !state.isDownloading && state.selectedItems().isNotEmpty()
                        PtlsPrimaryButton(
                            text = downloadText,
                            onClick = onDownload,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            enabled = canDownload
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the route title on a gradient with the optional badge. The intro line is built by
 * offlineDownloadIntro from the kinds passed in, which is an empty list when there are no items.
 */
@Composable
private fun OfflineDownloadHeader(title: String, hasRealContent: Boolean, kinds: List<OfflinePackageItemKind>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain)),
                shape = PtlsShapes.large
            )
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(7.dp))
            if (hasRealContent) {
                // 有真实清单时才显示「可下载内容」标记
                Text(
                    text = "可下载内容",
                    color = Color(0xFFE9D4A6),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Color(0xFFE9D4A6).copy(alpha = 0.16f), PtlsShapes.pill)
                        .padding(horizontal = 7.dp, vertical = 1.dp)
                )
            }
        }
        Text(
            text = offlineDownloadIntro(kinds),
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 3.dp)
        )
    }
}

/**
 * Tapping anywhere on the row calls onClick, so the "去离线管理" text is only a label inside that tap
 * target, not a separate button.
 */
@Composable
private fun OfflineDownloadedCard(download: OfflineLocalDownload, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.success.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp)
            .testTag("offline_downloaded_card"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Check, modifier = Modifier.size(16.dp), tint = PtlsColors.okInk)
        Column(
            modifier = Modifier.padding(start = 9.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = offlineDownloadedTitle(download),
                fontSize = 13.sp,
                color = PtlsColors.okInk,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = offlineDownloadedSubtitle(download),
                fontSize = 11.sp,
                color = PtlsColors.secondaryText,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        Text(
            text = "去离线管理",
            fontSize = 12.sp,
            color = PtlsColors.brandGreen,
            fontWeight = FontWeight.Bold
        )
    }
}

// 部分下载时标明「部分已下载」，否则为「已下载」，后接总大小
fun offlineDownloadedTitle(local: OfflineLocalDownload): String {
    // The size is formatted with formatOfflinePackageSize, the same function used for the package
    // rows and the download button, so all sizes on the page use one format.
    val size = formatOfflinePackageSize(local.totalBytes)
    val verb = if (local.partial) "部分已下载" else "已下载"
    return "$verb · $size"
}

/**
 * Example: downloadedAtText "T" gives composition + " · T 下载". When it is null, orEmpty leaves the
 * composition alone, with no trailing separator.
 */
fun offlineDownloadedSubtitle(local: OfflineLocalDownload): String {
    val composition = local.composition
    val timeSuffix = local.downloadedAtText?.let { " · $it 下载" }.orEmpty()
    return composition + timeSuffix
}

/**
 * The whole row is the tap target. OfflineCheckbox only draws the selected state, so toggling
 * always goes through this onClick and its caller's isDownloading check.
 */
@Composable
private fun OfflinePackageRow(item: OfflinePackageItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(PtlsShapes.medium)
                .background(PtlsColors.brandGreen.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) {
            PtlsFinalIcon(icon(item.kind), modifier = Modifier.size(17.dp), tint = PtlsColors.brandGreen)
        }
        Column(
            modifier = Modifier.padding(start = 11.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.title,
                fontSize = 13.sp,
                color = PtlsColors.bodyText,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = item.subtitle,
                fontSize = 11.sp,
                color = PtlsColors.tertiaryText,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        Text(
            text = formatOfflinePackageSize(item.sizeBytes),
            fontSize = 12.sp,
            color = PtlsColors.secondaryText,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 10.dp)
        )
        OfflineCheckbox(item.selected)
    }
}

/**
 * Purely visual, with no click handling of its own. Checked draws a filled green box with a white
 * check and no border. Unchecked draws a transparent box with a 1.5dp border, and `then` adds an
 * empty Modifier in the checked case.
 */
@Composable
private fun OfflineCheckbox(checked: Boolean) {
    Box(
        modifier = Modifier
            .size(21.dp)
            .clip(PtlsShapes.small)
            .background(if (checked) PtlsColors.brandGreenLight else Color.Transparent)
            .then(
                if (checked) Modifier
                else Modifier.border(1.5.dp, PtlsColors.border, PtlsShapes.small)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (checked) {
            PtlsFinalIcon(PtlsFinalIcon.Check, modifier = Modifier.size(12.dp), tint = Color.White)
        }
    }
}

/**
 * Builds one line from three parts: the network state, the selection count with its total size,
 * and the free device space. Example: Wi-Fi off with two items selected gives "未连接 Wi-Fi · 已选 2
 * 项共约 <size> · 手机可用 <size>".
 */
@Composable
private fun OfflineNetLine(state: OfflineDownloadPageState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.success.copy(alpha = 0.08f), PtlsShapes.medium)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PtlsFinalIcon(
            if (state.wifiConnected) PtlsFinalIcon.Check else PtlsFinalIcon.Close,
            modifier = Modifier.size(14.dp),
            tint = PtlsColors.okInk
        )
        Spacer(Modifier.width(6.dp))
        val net = if (state.wifiConnected) "Wi-Fi 已连接" else "未连接 Wi-Fi"
        val selected = " · 已选 ${state.selectedItems().size} 项共约 ${formatOfflinePackageSize(state.selectedTotalBytes())}"
        val free = " · 手机可用 ${formatOfflinePackageSize(state.deviceFreeBytes)}"
        Text(
            text = "$net$selected$free",
            color = PtlsColors.okInk,
            fontSize = 12.sp
        )
    }
}

// 清单加载中：显示已等待的秒数，让用户知道没有卡住
@Composable
private fun OfflineManifestLoadingNotice() {
    // The counter belongs to this notice's composition. It restarts at 0 each time the notice
    // enters composition, for example when a fresh manifest load shows the notice again.
    val elapsed = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the effect starts once per entry. The endless loop stops only when leaving
    // composition cancels the coroutine at delay. After three ticks the text reads "已等待 3 秒".
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            elapsed.intValue += 1
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.surfaceSoft)
            .padding(horizontal = 13.dp, vertical = 12.dp)
            .testTag("offline_manifest_loading"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            CircularProgressIndicator(
                color = PtlsColors.brandGreen,
                strokeWidth = 1.5.dp,
                modifier = Modifier.size(15.dp)
            )
            Text(
                text = "正在准备下载内容…已等待 ${elapsed.intValue} 秒",
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 10.dp).weight(1f)
            )
        }
        // No progress argument is given, so the bar is indeterminate. It only signals activity; it
        // does not measure anything.
        LinearProgressIndicator(
            color = PtlsColors.brandGreenLight,
            trackColor = PtlsColors.brandGreen.copy(alpha = 0.12f),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
        )
        Text(
            text = "线路内容较多，首次准备需要一点时间，没有卡住，请稍候",
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

// 下载进度：准备/校验阶段显示不定进度条；下载中显示百分比、已下/总大小、速度和剩余估时。
@Composable
private fun OfflineDownloadProgressCard(progress: OfflineDownloadProgress) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.raisedSurface)
            .padding(horizontal = 13.dp, vertical = 12.dp)
            .testTag("offline_download_progress"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both phases share the indeterminate layout. verifying takes priority in the label when
        // both flags are set.
        if (progress.preparing || progress.verifying) {
            Text(
                text = if (progress.verifying) "正在校验完整性…" else "正在准备下载内容…",
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            LinearProgressIndicator(
                color = PtlsColors.brandGreenLight,
                trackColor = PtlsColors.brandGreen.copy(alpha = 0.12f),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "下载中",
                    color = PtlsColors.bodyText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "${progress.percent}%",
                    color = PtlsColors.brandGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The fraction is passed as a lambda, so the bar reads the current value when it
            // draws.
            LinearProgressIndicator(
                progress = { progress.fraction },
                color = PtlsColors.brandGreenLight,
                trackColor = PtlsColors.brandGreen.copy(alpha = 0.12f),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
            )
            // The done/total pair is always present. Speed is added only when bytesPerSecond is
            // positive, and the time estimate only when etaSeconds is non-null. Example: speed 0
            // and no estimate leaves only "<done> / <total>", with no separator.
            val details = buildList {
                add(progress.totalBytes.let { total -> "${formatOfflinePackageSize(progress.doneBytes)} / ${formatOfflinePackageSize(total)}" })
                if (progress.bytesPerSecond > 0) add(formatOfflineSpeed(progress.bytesPerSecond))
                progress.etaSeconds?.let { add("约剩 ${formatOfflineEta(it)}") }
            }
            Text(
                text = details.joinToString(" · "),
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

// 下载失败：显示失败原因并提供重试。
@Composable
private fun OfflineDownloadFailureCard(issue: String, onRetry: () -> Unit) {
    // The top padding comes before clip and background, so the gap sits outside the rounded
    // surface while the 13dp padding sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(PtlsShapes.large)
            .background(PtlsColors.surfaceSoft)
            .padding(13.dp)
            .testTag("offline_download_failure")
    ) {
        Text(text = "下载失败 · 可重试", color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(
            text = issue,
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 5.dp)
        )
        PtlsPrimaryButton(
            text = "重试下载",
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).testTag("offline_download_retry")
        )
    }
}

// 清单问题的明确态：按权益/登录/暂不可用/空给出针对性动作。
@Composable
private fun OfflineManifestIssueNotice(
    issue: OfflineManifestIssue,
    onUnlock: () -> Unit,
    onLogin: () -> Unit,
    onRetry: () -> Unit
) {
    // This when is an expression over the enum, so each of the four values must map to a message,
    // a label and an action. Example: LOGIN_EXPIRED makes the primary button read "重新登录" and call
    // onLogin.
    val (message, actionLabel, action) = when (issue) {
        OfflineManifestIssue.NO_ENTITLEMENT -> Triple("解锁本线路后才能下载离线内容", "查看解锁方式", onUnlock)
        OfflineManifestIssue.LOGIN_EXPIRED -> Triple("登录已过期，请重新登录后再下载", "重新登录", onLogin)
        OfflineManifestIssue.UNAVAILABLE -> Triple("下载内容暂时没准备好，点击重试", "重试", onRetry)
        OfflineManifestIssue.EMPTY -> Triple("这条线路暂时没有可下载的内容", "重试", onRetry)
    }
    // True for NO_ENTITLEMENT and LOGIN_EXPIRED. In those cases the retry moves to a secondary
    // text link, and the "offline_manifest_retry" tag moves with it, so exactly one node carries
    // that tag.
    val secondaryRetry = issue == OfflineManifestIssue.NO_ENTITLEMENT || issue == OfflineManifestIssue.LOGIN_EXPIRED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.surfaceSoft)
            .padding(horizontal = 13.dp, vertical = 12.dp)
            .testTag("offline_manifest_issue"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = message, color = PtlsColors.secondaryText, fontSize = 12.sp)
        PtlsPrimaryButton(
            text = actionLabel,
            onClick = action,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .then(if (secondaryRetry) Modifier else Modifier.testTag("offline_manifest_retry"))
        )
        // 权益/登录态下重试是副操作；暂不可用/空时重试已是主按钮
        if (secondaryRetry) {
            // heightIn gives the link at least a 44dp tap height. clickable comes before the top
            // padding, so the padded area is also part of the tap target.
            Text(
                text = "重新确认能否下载",
                color = PtlsColors.brandGreen,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(onClick = onRetry)
                    .padding(top = 14.dp)
                    .testTag("offline_manifest_retry")
            )
        }
    }
}

/**
 * Tapping anywhere on the row calls onUnlock; the row has no separate button.
 */
@Composable
private fun OfflineLockRow(onUnlock: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.surfaceSoft)
            .clickable(onClick = onUnlock)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Lock, modifier = Modifier.size(15.dp), tint = PtlsColors.tertiaryText)
        Text(
            text = "未解锁的线路不能下载内容——开通永久会员，会员范围内线路支持 App 内离线查看",
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 10.dp).weight(1f)
        )
    }
}

/**
 * The exhaustive when gives each item kind its row icon. Adding a kind to OfflinePackageItemKind
 * requires a new branch here.
 */
private fun icon(kind: OfflinePackageItemKind): PtlsFinalIcon =
    when (kind) {
        OfflinePackageItemKind.ROUTE_TILES -> PtlsFinalIcon.Map
        OfflinePackageItemKind.GUIDE_TEXT -> PtlsFinalIcon.Document
        OfflinePackageItemKind.HD_MAP_IMAGES -> PtlsFinalIcon.Camera
    }

// 下载进行中显示的保持本页提示文案。
const val OFFLINE_DOWNLOAD_KEEP_OPEN_HINT =
    "下载期间请停留在本页，不要切到别的 App；屏幕会保持常亮。"

/**
 * Follows baseContext through ContextWrapper layers until it finds an Activity. It returns null
 * for any other Context, for example an Application context. tailrec turns the recursion into a
 * loop, so deep wrapper chains do not grow the stack.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
