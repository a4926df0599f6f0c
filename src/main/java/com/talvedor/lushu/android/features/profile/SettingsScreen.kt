/*
 * Builds the settings page in Compose: a scrolling column of titled cards for display, optional
 * push notifications, storage and account, then a version line and ComplianceFooter.
 * SettingsScreen holds the page's mutable state: a MutableState<Boolean> for each confirmation
 * sheet, the cache size and the blocked-content count. It hands those holders down, so a row only
 * sets a flag, and the sheets themselves are drawn after the main column. Confirming a sheet goes
 * through small helpers that clear its flag first and then call the caller's callback, update a
 * store or start the cache clear on the screen's coroutine scope. The private composables at the
 * bottom give the rows a shared icon tile and a bold title beside the control.
 */
package com.talvedor.lushu.android.features.profile

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.config.StorageCache
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.core.push.PushOptInStore
import com.talvedor.lushu.android.features.moderation.UgcBlockStore
import com.talvedor.lushu.android.features.moderation.UgcModeration
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore
import com.talvedor.lushu.android.features.offline.formatOfflinePackageSize
import com.talvedor.lushu.android.features.terms.resourceLegalDocuments
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsActionSheet
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.components.ptlsCardSurface
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import com.talvedor.lushu.android.ui.theme.PtlsSpacing
import com.talvedor.lushu.android.ui.theme.PtlsTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each tone pairs a tile background with an icon tint for SettingsIconTile; the brand and muted
 * tones take their tint from PtlsColors rather than a fixed Color literal.
 */
private val SettingsBerryTone = SettingsIconTone(
    background = Color(0x248E6A8A),
    tint = Color(0xFF8E6A8A),
)

private val SettingsCoolTone = SettingsIconTone(
    background = Color(0x1F4F8A9F),
    tint = Color(0xFF4F8A9F),
)

private val SettingsGreenTone = SettingsIconTone(
    background = Color(0x1F5B9479),
    tint = Color(0xFF5B9479),
)

private val SettingsWarmTone = SettingsIconTone(
    background = Color(0x24C9914A),
    tint = Color(0xFFC9914A),
)

private val SettingsBrandTone = SettingsIconTone(
    background = Color(0x1A376E64),
    tint = PtlsColors.brandGreen,
)

private val SettingsMutedTone = SettingsIconTone(
    background = Color(0x122A352F),
    tint = PtlsColors.tertiaryText,
)

/**
 * Optional callbacks default to no-ops, so a caller that leaves out onPushToggle, onCheckUpdate or
 * onWithdrawPrivacy gets sheets that only close on confirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onProfileEdit: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onAbout: () -> Unit,
    onSignOut: () -> Unit,
    onAccountDelete: () -> Unit,
    onOfflineManagement: () -> Unit,
    onOpenLegalDocument: (String) -> Unit,
    onPushToggle: (Boolean) -> Unit = {},
    onCheckUpdate: () -> Unit = {},
    onWithdrawPrivacy: () -> Unit = {},
) {
    val context = LocalContext.current
    val appearance = DisplayPreferenceStore.rememberAppearance()
    val largeTextEnabled = DisplayPreferenceStore.rememberLargeTextEnabled()
    // collectAsState without an initial value means enabled is a StateFlow; the screen recomposes
    // whenever it emits, and that value alone drives the push switch.
    val pushEnabled by PushOptInStore.enabled.collectAsState()
    val scope = rememberCoroutineScope()
    // This is measured synchronously during the first composition and again only when context
    // changes. It leaves out the "route-guide-" files, as the re-measure after clearing does, so the
    // row and the feedback describe the same files.
    val cacheSize = remember(context) {
        mutableStateOf(StorageCache.size(context.cacheDir, "route-guide-"))
    }
    // Summed once when the screen first composes, with no key, so it is not re-read while the
    // screen stays in composition; an empty list gives 0.
    val offlinePackages = remember {
        OfflineDownloadedPackageStore.list(context).sumOf { it.totalBytes }
    }
    // Each sheet has its own flag; rows set a flag to true, and the matching block after the main
    // column draws the sheet while it is true.
    val showLogoutSheet = remember { mutableStateOf(false) }
    val showClearCacheSheet = remember { mutableStateOf(false) }
    val showLegalSheet = remember { mutableStateOf(false) }
    val showWithdrawPrivacySheet = remember { mutableStateOf(false) }
    // 已屏蔽内容数量；context 或登录状态变化时重新读取
    val blockedCount = remember(context, isLoggedIn) {
        mutableStateOf(UgcBlockStore.count(context))
    }
    val showRestoreBlockedSheet = remember { mutableStateOf(false) }
    val showEnablePushSheet = remember { mutableStateOf(false) }
    val showDisablePushSheet = remember { mutableStateOf(false) }

    // Dark theme paints the page with pageBackground, light theme with secondaryBackground, so the
    // raised cards stand out in both.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (PtlsColors.isDarkTheme) PtlsColors.pageBackground else PtlsColors.secondaryBackground)
            .testTag("settings_page"),
    ) {
        PtlsTopBar(
            title = "设置",
            leading = { PtlsCircleBackButton(onBack) },
        )

        // verticalScroll comes before padding, so the padding is part of the scrolled content, and
        // navigationBarsPadding keeps the last rows clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = PtlsSpacing.xl, vertical = PtlsSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(PtlsSpacing.md),
        ) {
            SettingsSectionTitle("显示")
            SettingsCard {
                AppearanceSection(
                    appearance = appearance,
                    context = context,
                    largeTextEnabled = largeTextEnabled,
                )
            }

            // When no app id is configured the whole message section, title and card, is left out
            // of the page.
            if (GetuiBootstrap.isAppIdConfigured) {
                SettingsSectionTitle("消息")
                SettingsCard {
                    SettingsToggleRow(
                        icon = PtlsFinalIcon.Horn,
                        tone = SettingsGreenTone,
                        title = "消息通知",
                        subtitle = if (GetuiBootstrap.isAppIdConfigured) "用于线路更新和行程消息；关闭不影响其他功能" else "暂时无法开启消息通知",
                        checked = GetuiBootstrap.isAppIdConfigured && pushEnabled,
                        enabled = GetuiBootstrap.isAppIdConfigured,
                        onCheckedChange = { enabled ->
                            if (enabled) showEnablePushSheet.value = true else showDisablePushSheet.value = true
                        },
                    )
                }
            }

            SettingsSectionTitle("存储")
            SettingsCard {
                Column {
                    SettingsRow(
                        icon = PtlsFinalIcon.Download,
                        tone = SettingsGreenTone,
                        title = "离线管理",
                        subtitle = "查看与删除已下载的线路内容",
                        detail = offlinePackages.takeIf { it > 0L }?.let { "已下载 ${formatOfflinePackageSize(it)}" },
                        onClick = onOfflineManagement,
                    )
                    SettingsDivider()
                    SettingsRow(
                        icon = PtlsFinalIcon.Broom,
                        tone = SettingsMutedTone,
                        title = "清理缓存",
                        subtitle = "不影响已下载攻略与标注",
                        detail = StorageCache.formatSize(cacheSize.value),
                        onClick = { showClearCacheSheet.value = true },
                    )
                }
            }

            SettingsSectionTitle("账号与关于")
            SettingsCard {
                // Gets the state holders themselves, not callbacks, so its rows can open sheets
                // and read the blocked count that SettingsScreen owns.
                PrivacyAndAccountSection(
                    isLoggedIn = isLoggedIn,
                    onEditProfile = onProfileEdit,
                    hiddenMomentsCount = blockedCount,
                    showAgreementAndPrivacy = showLegalSheet,
                    showHiddenMoments = showRestoreBlockedSheet,
                    onAbout = onAbout,
                    showAgreementRevocationConfirmation = showWithdrawPrivacySheet,
                    showLogoutConfirmation = showLogoutSheet,
                    onShowAccountCancellationConfirmation = onAccountDelete,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = PtlsSpacing.xl),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "示例应用 v2.0.5 (219)",
                    modifier = Modifier.testTag("settings_version"),
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
                // onCheckUpdate defaults to a no-op, so the button does nothing unless the caller
                // supplies it.
                TextButton(
                    onClick = onCheckUpdate,
                    modifier = Modifier.testTag("settings_check_app_update"),
                ) {
                    Text("检查更新")
                }
            }

            ComplianceFooter()
        }
    }

    // Confirming goes through closeSheetAndRun, so the sheet's flag is cleared before onSignOut
    // runs.
    if (showLogoutSheet.value) {
        SignOutConfirmSheet(
            onDismiss = { showLogoutSheet.value = false },
            onConfirm = { closeSheetAndRun(onSignOut, showLogoutSheet) },
        )
    }

    // Confirm calls onPushToggle(true) after closing; dismissing only clears the flag, so
    // pushEnabled and the switch stay as they were.
    if (showEnablePushSheet.value) {
        PtlsActionSheet(
            title = "开启消息通知？",
            body = buildAnnotatedString {
                append("用于线路更新和行程消息，需要系统通知权限；不开启不影响其他功能。")
            },
            actionLabel = "开启",
            onAction = { closeToggleOn(onPushToggle, showEnablePushSheet) },
            onDismiss = { showEnablePushSheet.value = false },
        )
    }

    // Mirror of the enable sheet: confirm closes it and then calls onPushToggle(false).
    if (showDisablePushSheet.value) {
        PtlsActionSheet(
            title = "关闭消息通知？",
            body = buildAnnotatedString {
                append("关闭后将不再接收推送消息，已下载内容和账号权益不受影响。")
            },
            actionLabel = "关闭",
            onAction = { closeToggleOff(onPushToggle, showDisablePushSheet) },
            onDismiss = { showDisablePushSheet.value = false },
        )
    }

    if (showRestoreBlockedSheet.value) {
        // Confirming clears this account's blocked lists in UgcBlockStore, so every blocked item
        // comes back at once; restoreAllBlocked then reads the count back from the store.
        PtlsActionSheet(
            title = "恢复显示已屏蔽的内容？",
            body = buildAnnotatedString {
                append(UgcModeration.restoreBody(blockedCount.value))
            },
            actionLabel = "恢复显示",
            onAction = { restoreAllBlocked(context, showRestoreBlockedSheet, blockedCount) },
            onDismiss = { showRestoreBlockedSheet.value = false },
            actionTestTag = "restore_blocked_confirm",
            cancelTestTag = "restore_blocked_cancel",
        )
    }

    // Confirm clears the flag first and then calls onWithdrawPrivacy; what happens after that
    // depends entirely on the caller.
    if (showWithdrawPrivacySheet.value) {
        PtlsActionSheet(
            title = "撤回隐私政策同意",
            body = buildAnnotatedString {
                append("撤回后我们将停止收集、使用您的个人信息，当前账号会退出登录，应用将关闭。再次打开时需重新阅读并同意《隐私政策》才能继续使用。")
            },
            actionLabel = "确认撤回",
            onAction = { closeConfirmAndRun(onWithdrawPrivacy, showWithdrawPrivacySheet) },
            onDismiss = { showWithdrawPrivacySheet.value = false },
            actionTestTag = "withdraw_privacy_confirm",
            cancelTestTag = "withdraw_privacy_cancel",
        )
    }

    // The sheet is closed before the coroutine starts, so it is not left open while files are
    // deleted. The scope comes from rememberCoroutineScope, so if the screen leaves composition
    // mid-clear, the size refresh and the feedback are skipped.
    if (showClearCacheSheet.value) {
        ClearCacheConfirmSheet(
            onDismiss = { showClearCacheSheet.value = false },
            onConfirm = {
                closeAndLaunch(scope, showClearCacheSheet) { clearRouteGuideCache(cacheSize, context) }
            },
        )
    }

    // The sheet can be dismissed by the system, through onDismissRequest, or from inside when an
    // entry is picked. Both clear the same flag.
    if (showLegalSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showLegalSheet.value = false },
        ) {
            SettingsSheetContent(
                onUserAgreement = onUserAgreement,
                onPrivacy = onPrivacyPolicy,
                legalSheetOpen = showLegalSheet,
                onLegalDocument = onOpenLegalDocument,
            )
        }
    }
}

/**
 * Both setters are wrapped in remember(context), so the rows get the same lambda instances across
 * recompositions and a new pair only when context changes.
 */
@Composable
private fun AppearanceSection(
    appearance: DisplayPreferenceStore.Appearance,
    context: Context,
    largeTextEnabled: Boolean
) {
    Column {
        val setAppearance = remember(context) { { mode: DisplayPreferenceStore.Appearance -> DisplayPreferenceStore.setAppearance(context, mode) } }
        SettingsAppearanceRow(appearance = appearance, onSelect = setAppearance)
        SettingsDivider()
        val setText = remember(context) { { enabled: Boolean -> DisplayPreferenceStore.setLargeTextEnabled(context, enabled) } }
        // Arguments are positional in SettingsToggleRow's order: title, subtitle, icon, tone,
        // checked, then the change callback.
        SettingsToggleRow("大字模式", "全局放大一档半，看得更清楚", PtlsFinalIcon.TextSize, SettingsCoolTone, largeTextEnabled, setText)
    }
}

/**
 * Row count depends on login. Logged out there are four rows and three dividers; logged in, edit
 * profile, sign out and account deletion are added for seven rows and six dividers, with each
 * divider placed so none starts or ends the card.
 */
@Composable
private fun PrivacyAndAccountSection(
    isLoggedIn: Boolean,
    onEditProfile: () -> Unit,
    hiddenMomentsCount: MutableState<Int>,
    showAgreementAndPrivacy: MutableState<Boolean>,
    showHiddenMoments: MutableState<Boolean>,
    onAbout: () -> Unit,
    showAgreementRevocationConfirmation: MutableState<Boolean>,
    showLogoutConfirmation: MutableState<Boolean>,
    onShowAccountCancellationConfirmation: () -> Unit
) {
    Column {
        if (isLoggedIn) {
            SettingsRow("编辑资料", PtlsFinalIcon.Person, SettingsBrandTone, onEditProfile)
            SettingsDivider()
        }
        SettingsRow("协议与隐私", PtlsFinalIcon.Document, SettingsCoolTone, { showAgreementAndPrivacy.value = true })
        SettingsDivider()
        // Example: a count of 3 shows "3 条" and opens the restore sheet; a count of 0 shows no
        // detail and a warning toast instead of an empty sheet.
        SettingsRow(
            title = "已屏蔽的内容",
            subtitle = "屏蔽仅保存在本机，可随时恢复显示",
            detail = if (hiddenMomentsCount.value > 0) "${hiddenMomentsCount.value} 条" else null,
            icon = PtlsFinalIcon.EyeOff,
            tone = SettingsMutedTone,
            onClick = {
                if (hiddenMomentsCount.value > 0) {
                    showHiddenMoments.value = true
                } else {
                    OperationFeedbackCenter.show("暂无已屏蔽的内容", OperationFeedbackType.Warning)
                }
            }
        )
        SettingsDivider()
        SettingsRow(
            "撤回隐私政策同意",
            PtlsFinalIcon.Shield,
            SettingsMutedTone,
            { showAgreementRevocationConfirmation.value = true }
        )
        SettingsDivider()
        SettingsRow(
            "关于平头路书",
            PtlsFinalIcon.Help,
            SettingsMutedTone,
            onAbout
        )
        if (isLoggedIn) {
            SettingsDivider()
            SettingsRow(
                "退出登录",
                PtlsFinalIcon.SignOut,
                SettingsMutedTone,
                { showLogoutConfirmation.value = true }
            )
            SettingsDivider()
            // Calls onAccountDelete directly; SettingsScreen draws no confirmation sheet for this
            // row, and danger = true gives its title the error color.
            SettingsRow(
                "注销账号",
                PtlsFinalIcon.Trash,
                SettingsMutedTone,
                onShowAccountCancellationConfirmation,
                danger = true
            )
        }
    }
}

/**
 * Clearing the flag before the callback means the sheet is already closed even if the callback
 * navigates away or throws.
 */
private fun closeSheetAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function()
}

/**
 * The toggle helpers fix the Boolean passed on, so each push sheet can only ever request one
 * direction.
 */
private fun closeToggleOn(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function(true)
}

private fun closeToggleOff(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function(false)
}

/**
 * The sheet is closed whatever the outcome. On failure blockedCount is left unchanged, so the row
 * keeps its old number and the user can try again.
 */
private fun restoreAllBlocked(
    context: Context,
    confirmOpen: MutableState<Boolean>,
    blockedCount: MutableState<Int>,
) {
    confirmOpen.value = false
    if (UgcBlockStore.clearAll(context)) {
        blockedCount.value = UgcBlockStore.count(context)
        OperationFeedbackCenter.show("已恢复显示", OperationFeedbackType.Success)
    } else {
        OperationFeedbackCenter.show("恢复失败，请重试", OperationFeedbackType.Error)
    }
}

private fun closeConfirmAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function()
}

// 关闭对话框后在给定协程作用域里启动后续任务。
private fun closeAndLaunch(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    task: suspend CoroutineScope.() -> Unit,
) {
    dialogOpen.value = false
    scope.launch(block = task)
}

// 协议与隐私半屏：列出各协议入口，点击后先关闭半屏再打开对应文档。
@Composable
private fun ColumnScope.SettingsSheetContent(
    onUserAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    legalSheetOpen: MutableState<Boolean>,
    onLegalDocument: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PtlsSpacing.xl, vertical = PtlsSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(PtlsSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("协议与隐私", color = PtlsColors.bodyText, style = MaterialTheme.typography.titleLarge)
        Text("查看用户服务协议、隐私政策及各项使用规则。", color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall)
        // Each button clears legalSheetOpen before calling its callback, so the sheet is closing
        // while the document opens.
        SettingsLegalButton("用户服务协议") {
            legalSheetOpen.value = false
            onUserAgreement()
        }
        SettingsLegalButton("隐私政策") {
            legalSheetOpen.value = false
            onPrivacy()
        }
        // The first two entries are skipped, since the two fixed buttons above come first.
        // Example: five entries add three buttons; with two or fewer, drop(2) is empty and only
        // the fixed buttons show.
        resourceLegalDocuments.drop(2).forEach { document ->
            SettingsLegalButton(document.title) {
                legalSheetOpen.value = false
                onLegalDocument(document.url)
            }
        }
    }
}

/**
 * The 48dp minimum height keeps a full touch target for one-line labels, and weight(1f) on the
 * text pushes the chevron to the right edge.
 */
@Composable
private fun SettingsLegalButton(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = PtlsColors.bodyText,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
        )
        PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(11.dp), PtlsColors.text4)
    }
}

/**
 * Small bold label above each card, inset slightly so it lines up with the card's rounded edge.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = PtlsSpacing.sm, top = PtlsSpacing.sm),
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        ),
        color = PtlsColors.tertiaryText
    )
}

/**
 * Modifier order matters: shadow and background both use the large shape so the shadow follows the
 * rounded surface, and padding comes last so it insets the content rather than the background.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, PtlsShapes.large)
            .background(PtlsColors.raisedSurface, PtlsShapes.large)
            .padding(horizontal = PtlsSpacing.lg, vertical = PtlsSpacing.xs),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * The selector has a fixed 172dp width, and the title's weight(1f) takes whatever space is left
 * between it and the icon tile.
 */
@Composable
private fun SettingsAppearanceRow(
    appearance: DisplayPreferenceStore.Appearance,
    onSelect: (DisplayPreferenceStore.Appearance) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md)
    ) {
        SettingsIconTile(PtlsFinalIcon.Moon, SettingsBerryTone)
        Text(
            text = "外观",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = PtlsColors.bodyText
        )
        AppearanceSelector(
            appearance,
            onSelect,
            Modifier.width(172.dp)
        )
    }
}

// Segmented row of choices for the display appearance; each segment is
// weighted by the length of its label.
@Composable
private fun AppearanceSelector(
    appearance: DisplayPreferenceStore.Appearance,
    onSelect: (DisplayPreferenceStore.Appearance) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pair order sets the segment order, and the label lengths set the widths used below.
    val options =
        listOf(
            DisplayPreferenceStore.Appearance.Light to "浅色",
            DisplayPreferenceStore.Appearance.Dark to "深色",
            DisplayPreferenceStore.Appearance.System to "跟随系统",
        )
    Row(
        modifier =
            modifier
                .background(
                    PtlsColors.secondaryBackground,
                    RoundedCornerShape(10.dp),
                ).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((optionAppearance, label) in options) {
            // Width example at 172dp: 2dp padding on each side and two 2dp gaps leave 164dp;
            // weights 2, 2 and 4 out of 8 give 41dp, 41dp and 82dp.
            Box(
                modifier =
                    Modifier
                        .weight(label.length.toFloat())
                        .background(
                            if (appearance == optionAppearance) PtlsColors.raisedSurface else Color.Transparent,
                            RoundedCornerShape(6.dp),
                        ).clickable { onSelect(optionAppearance) }
                        .padding(vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                // softWrap = false with maxLines = 1 keeps each label on one line even when its
                // segment is narrow.
                Text(
                    text = label,
                    color =
                        if (appearance == optionAppearance) {
                            PtlsColors.brandGreenInk
                        } else {
                            PtlsColors.tertiaryText
                        },
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * The whole row is the toggle target with Role.Switch, so accessibility treats it as one switch;
 * toggleable passes the negated value to onCheckedChange, and enabled = false blocks taps and
 * greys the title and icon.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md),
    ) {
        SettingsIconTile(icon = icon, tone = tone, enabled = enabled)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) PtlsColors.bodyText else PtlsColors.tertiaryText,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = subtitle,
                color = PtlsColors.tertiaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SettingsPillSwitch(checked = checked, enabled = enabled)
    }
}

/**
 * Drawn only, with no click handling of its own; the parent row's toggleable does the toggling.
 */
@Composable
private fun SettingsPillSwitch(
    checked: Boolean,
    enabled: Boolean,
) {
    // When off, the track is translucent and tinted according to the theme.
    val trackColor by animateColorAsState(
        targetValue = if (checked) {
            PtlsColors.brandGreenLight
        } else {
            Color(if (PtlsColors.isDarkTheme) 0x33FFFFFF else 0x261A2D28)
        },
        label = "track",
    )
    // The 25dp track holds a 20dp knob at y 2.5dp, so it is vertically centred; on, it sits at
    // 19.5dp, leaving 2.5dp to the 42dp edge, the same gap as when it is off.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 19.5.dp else 2.5.dp,
        label = "knob",
    )
    Box(
        modifier = Modifier
            .size(42.dp, 25.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .background(trackColor, CircleShape),
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset, y = 2.5.dp)
                .size(20.dp)
                .shadow(2.dp, CircleShape, clip = false)
                .background(Color.White, CircleShape),
        )
    }
}

@Composable
private fun SettingsDivider() {
    HorizontalDivider(color = PtlsColors.Border.copy(alpha = 0.55f))
}

/**
 * subdued greys the title and icon but keeps the row clickable; danger takes precedence over
 * subdued for the title color.
 */
@Composable
private fun SettingsRow(
    title: String,
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    onClick: () -> Unit,
    subdued: Boolean = false,
    subtitle: String? = null,
    detail: String? = null,
    danger: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.lg)
    ) {
        SettingsIconTile(icon, tone, !subdued)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                // A danger row (such as account deletion) draws its title in the error color.
                color = if (danger) PtlsColors.error else if (subdued) PtlsColors.TertiaryText else PtlsColors.BodyText,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
            if (subtitle != null) {
                Text(text = subtitle, color = PtlsColors.TertiaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Detail sits between the flexible title column and the chevron, so a long title wraps
        // instead of pushing the detail off.
        if (detail != null) {
            Text(text = detail, color = PtlsColors.TertiaryText, style = MaterialTheme.typography.bodySmall)
        }
        // 尾部 chevron：每一行都无条件画出。
        PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(11.dp), PtlsColors.Text4)
    }
}

// Rounded tile behind a settings icon; a disabled tile tints the icon with the tertiary text color.
@Composable
private fun SettingsIconTile(
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    enabled: Boolean = true
) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .background(tone.background, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        PtlsFinalIcon(
            icon,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) tone.tint else PtlsColors.tertiaryText
        )
    }
}

/**
 * Only builds the body and forwards onConfirm and onDismiss; closing the sheet is the caller's
 * job, which SettingsScreen does through closeSheetAndRun.
 */
@Composable
fun SignOutConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The middle span uses brandGreen in bold; the newline splits the body into two lines inside
    // the sheet.
    val message = buildAnnotatedString {
        append("你的")
        withStyle(
            SpanStyle(
                color = PtlsColors.brandGreen,
                fontWeight = FontWeight.Bold
            )
        ) {
            append("会员权益、已购线路、出行计划")
        }
        append("都存在账号里，下次登录即恢复\n本机已下载的离线攻略会一并清除")
    }
    PtlsActionSheet(
        title = "退出当前账号？",
        body = message,
        actionLabel = "退出登录",
        onAction = onConfirm,
        onDismiss = onDismiss,
        actionTestTag = "sign_out_confirm",
        cancelTestTag = "sign_out_cancel"
    )
}

/**
 * Like the sign-out sheet, it leaves closing and the actual clearing to the caller's onConfirm,
 * here closeAndLaunch.
 */
@Composable
fun ClearCacheConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val message = buildAnnotatedString {
        append("将清除临时文件、释放空间，")
        withStyle(
            SpanStyle(
                color = PtlsColors.brandGreen,
                fontWeight = FontWeight.Bold
            )
        ) {
            append("不影响")
        }
        append("已下载的攻略与地图标注。")
    }
    PtlsActionSheet(
        title = "清理缓存？",
        body = message,
        actionLabel = "清理",
        onAction = onConfirm,
        onDismiss = onDismiss,
        actionTestTag = "clear_cache_confirm",
        cancelTestTag = "clear_cache_cancel"
    )
}

/**
 * Leaves out the optional callbacks and renders the logged-in layout, so the account rows appear.
 */
@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    PtlsTheme {
        SettingsScreen(
            isLoggedIn = true,
            onBack = {},
            onProfileEdit = {},
            onUserAgreement = {},
            onPrivacyPolicy = {},
            onAbout = {},
            onSignOut = {},
            onAccountDelete = {},
            onOfflineManagement = {},
            onOpenLegalDocument = {},
        )
    }
}
