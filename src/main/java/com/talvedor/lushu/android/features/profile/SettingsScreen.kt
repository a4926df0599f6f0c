package com.talvedor.lushu.android.features.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.config.StorageCache
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.core.push.PushOptInStore
import com.talvedor.lushu.android.features.moderation.UgcBlockStore
import com.talvedor.lushu.android.features.moderation.UgcModeration
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore
import com.talvedor.lushu.android.features.offline.formatOfflinePackageSize
import com.talvedor.lushu.android.ui.components.PtlsActionSheet
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.components.ptlsCardSurface
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsSpacing
import com.talvedor.lushu.android.ui.theme.PtlsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * bg is a translucent version of the same hue as fg. The alpha byte sets the strength: 0x24 is
 * 36/255 ≈ 14%, 0x1F ≈ 12%, 0x1A ≈ 10% and 0x12 ≈ 7%.
 */
data class SettingsIconTone(
    val bg: Color,
    val fg: Color,
)

private val SettingsBerryTone = SettingsIconTone(
    bg = Color(0x248E6A8A),
    fg = Color(0xFF8E6A8A),
)

private val SettingsCoolTone = SettingsIconTone(
    bg = Color(0x1F4F8A9F),
    fg = Color(0xFF4F8A9F),
)

private val SettingsGreenTone = SettingsIconTone(
    bg = Color(0x1F5B9479),
    fg = Color(0xFF5B9479),
)

private val SettingsWarmTone = SettingsIconTone(
    bg = Color(0x24C9914A),
    fg = Color(0xFFC9914A),
)

private val SettingsBrandTone = SettingsIconTone(
    bg = Color(0x1A376E64),
    fg = PtlsColors.brandGreen,
)

private val SettingsMutedTone = SettingsIconTone(
    bg = Color(0x122A352F),
    fg = PtlsColors.tertiaryText,
)

/**
 * This is the settings page. Account, legal, offline and update actions are all reported through
 * callbacks. Sign-out, cache clearing, push changes, restoring blocked content and withdrawing
 * privacy consent each need a confirm sheet first. Only cache clearing and restoring blocked
 * content do their work inside this screen.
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
    // The switch reflects the store's flow, not any local state, so changes made elsewhere in the
    // app show up here too.
    val pushEnabled by PushOptInStore.enabled.collectAsState()
    val scope = rememberCoroutineScope()
    // This is measured synchronously during the first composition and again only when context
    // changes. The prefix must match the one used on the re-measure after clearing, or the row and
    // the toast would describe different files.
    var cacheSize by remember(context) {
        mutableStateOf(StorageCache.size(context.cacheDir, prefix = "route-guide-"))
    }
    // The total is summed once and kept with no key, so it is not re-read while this screen stays
    // composed. A total of 0 hides the value text on the offline row.
    val offlinePackages = remember {
        OfflineDownloadedPackageStore.list(context).sumOf { it.totalBytes }
    }
    var showLogoutSheet by remember { mutableStateOf(false) }
    var showClearCacheSheet by remember { mutableStateOf(false) }
    var showLegalSheet by remember { mutableStateOf(false) }
    var showWithdrawPrivacySheet by remember { mutableStateOf(false) }
    // 已屏蔽内容数量；context 或登录状态变化时重新读取
    var blockedCount by remember(context, isLoggedIn) {
        mutableStateOf(UgcBlockStore.count(context))
    }
    var showRestoreBlockedSheet by remember { mutableStateOf(false) }
    var showEnablePushSheet by remember { mutableStateOf(false) }
    var showDisablePushSheet by remember { mutableStateOf(false) }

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

        // verticalScroll comes before navigationBarsPadding and the content padding, so those
        // insets apply inside the scrolled content. The last item can then scroll clear of the
        // navigation bar instead of being cut off by a fixed margin.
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
                SettingsDisplayPanel(
                    appearance = appearance,
                    context = context,
                    largeTextEnabled = largeTextEnabled,
                )
            }

            // The whole message section, including its toggle, is left out unless a push app id is
            // configured.
            if (GetuiBootstrap.isAppIdConfigured()) {
                SettingsSectionTitle("消息")
                SettingsCard {
                    // Toggling never changes the switch directly. It only opens a confirm sheet,
                    // and the switch moves only after onPushToggle updates PushOptInStore.enabled.
                    // If the user cancels, the switch stays as it was.
                    SettingsToggleRow(
                        icon = PtlsFinalIcon.Horn,
                        iconTone = SettingsGreenTone,
                        title = "消息通知",
                        subtitle = if (GetuiBootstrap.isAppIdConfigured()) "用于线路更新和行程消息；关闭不影响其他功能" else "暂时无法开启消息通知",
                        checked = GetuiBootstrap.isAppIdConfigured() && pushEnabled,
                        enabled = GetuiBootstrap.isAppIdConfigured(),
                        onCheckedChange = { enabled ->
                            if (enabled) showEnablePushSheet = true else showDisablePushSheet = true
                        },
                    )
                }
            }

            SettingsSectionTitle("存储")
            SettingsCard {
                Column {
                    SettingsRow(
                        icon = PtlsFinalIcon.Download,
                        iconTone = SettingsGreenTone,
                        title = "离线管理",
                        subtitle = "查看与删除已下载的线路内容",
                        value = offlinePackages.takeIf { it > 0L }?.let { "已下载 ${formatOfflinePackageSize(it)}" },
                        onClick = onOfflineManagement,
                    )
                    SettingsDivider()
                    SettingsRow(
                        icon = PtlsFinalIcon.Broom,
                        iconTone = SettingsMutedTone,
                        title = "清理缓存",
                        subtitle = "不影响已下载攻略与标注",
                        value = StorageCache.formatSize(cacheSize),
                        onClick = { showClearCacheSheet = true },
                    )
                }
            }

            SettingsSectionTitle("账号与关于")
            SettingsCard {
                // Sign-out goes through the local confirm sheet first, while onAccountDelete is
                // handed straight through without a sheet here.
                SettingsLegalAndDangerPanel(
                    isLoggedIn = isLoggedIn,
                    onProfileEdit = onProfileEdit,
                    blockedCount = blockedCount,
                    onOpenRestoreBlocked = { showRestoreBlockedSheet = true },
                    onOpenLegal = { showLegalSheet = true },
                    onAbout = onAbout,
                    onWithdrawPrivacy = { showWithdrawPrivacySheet = true },
                    onAccountDelete = onAccountDelete,
                    onSignOut = { showLogoutSheet = true },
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

    // Each confirm handler clears its own sheet flag before calling out. If the callback navigates
    // away and the screen comes back, the sheet is not still showing.
    if (showLogoutSheet) {
        SignOutConfirmSheet(
            onDismiss = { showLogoutSheet = false },
            onConfirm = {
                showLogoutSheet = false
                onSignOut()
            },
        )
    }

    if (showEnablePushSheet) {
        PtlsActionSheet(
            title = "开启消息通知？",
            message = buildAnnotatedString {
                append("用于线路更新和行程消息，需要系统通知权限；不开启不影响其他功能。")
            },
            confirmText = "开启",
            onConfirm = {
                showEnablePushSheet = false
                onPushToggle(true)
            },
            onCancel = { showEnablePushSheet = false },
        )
    }

    if (showDisablePushSheet) {
        PtlsActionSheet(
            title = "关闭消息通知？",
            message = buildAnnotatedString {
                append("关闭后将不再接收推送消息，已下载内容和账号权益不受影响。")
            },
            confirmText = "关闭",
            onConfirm = {
                showDisablePushSheet = false
                onPushToggle(false)
            },
            onCancel = { showDisablePushSheet = false },
        )
    }

    if (showRestoreBlockedSheet) {
        // Confirming removes the whole "blocked_cell_ids" entry from "ugc_block_prefs", so every
        // blocked item comes back at once. blockedCount is then set to 0 by hand, because its
        // remember keys are only context and isLoggedIn, so it would not re-read the store on its
        // own.
        PtlsActionSheet(
            title = "恢复显示已屏蔽的内容？",
            message = buildAnnotatedString {
                // The message is built from the count held when the sheet opens. A count of 0 is
                // still passed through to restoreBody.
                append(UgcModeration.restoreBody(blockedCount))
            },
            confirmText = "恢复显示",
            onConfirm = {
                context.getSharedPreferences("ugc_block_prefs", Context.MODE_PRIVATE)
                    .edit().remove("blocked_cell_ids").apply()
                blockedCount = 0
                showRestoreBlockedSheet = false
            },
            onCancel = { showRestoreBlockedSheet = false },
            confirmTestTag = "restore_blocked_confirm",
            cancelTestTag = "restore_blocked_cancel",
        )
    }

    if (showWithdrawPrivacySheet) {
        PtlsActionSheet(
            title = "撤回隐私政策同意",
            message = buildAnnotatedString {
                append("撤回后我们将停止收集、使用您的个人信息，当前账号会退出登录，应用将关闭。再次打开时需重新阅读并同意《隐私政策》才能继续使用。")
            },
            confirmText = "确认撤回",
            onConfirm = {
                showWithdrawPrivacySheet = false
                onWithdrawPrivacy()
            },
            onCancel = { showWithdrawPrivacySheet = false },
            confirmTestTag = "withdraw_privacy_confirm",
            cancelTestTag = "withdraw_privacy_cancel",
        )
    }

    // The sheet is closed before the coroutine starts, so it is not left open while files are
    // deleted. The scope comes from rememberCoroutineScope, so if the screen leaves composition
    // mid-clear, the size refresh and the toast are skipped.
    if (showClearCacheSheet) {
        ClearCacheConfirmSheet(
            onDismiss = { showClearCacheSheet = false },
            onConfirm = {
                showClearCacheSheet = false
                scope.launch {
                    // Deletion runs on Dispatchers.IO. Afterwards the coroutine resumes on the
                    // composition scope's dispatcher, so the size re-read and the Toast run back
                    // on that dispatcher.
                    val bytes = withContext(Dispatchers.IO) {
                        StorageCache.clearRouteCache(context.cacheDir)
                    }
                    // The size is measured again rather than computed as the old size minus bytes.
                    // This way the row shows what is actually left under the "route-guide-"
                    // prefix, and the toast reports only the count returned by clearRouteCache.
                    cacheSize = StorageCache.size(context.cacheDir, prefix = "route-guide-")
                    Toast.makeText(context, "已清理 ${StorageCache.formatSize(bytes)}", Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    // The sheet can be dismissed by the system, through onDismissRequest, or from inside through
    // LegalDocumentSheet's onDismiss. Both clear the same flag.
    if (showLegalSheet) {
        ModalBottomSheet(
            onDismissRequest = { showLegalSheet = false },
        ) {
            LegalDocumentSheet(
                onUserAgreement = onUserAgreement,
                onPrivacyPolicy = onPrivacyPolicy,
                onOpenLegalDocument = onOpenLegalDocument,
                onDismiss = { showLegalSheet = false },
            )
        }
    }
}

@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = PtlsSpacing.xs),
        color = PtlsColors.tertiaryText,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun SettingsCard(
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .ptlsCardSurface(),
    ) {
        content()
    }
}

@Composable
private fun SettingsRow(
    title: String,
    icon: PtlsFinalIcon,
    iconTone: SettingsIconTone,
    onClick: () -> Unit,
    showChevron: Boolean = true,
    subtitle: String,
    value: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = PtlsSpacing.md, vertical = PtlsSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconPlate(icon = icon, tone = iconTone)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = title,
                color = PtlsColors.primaryText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        value?.let {
            Text(
                text = it,
                color = PtlsColors.tertiaryText,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.width(2.dp))
        }
        if (showChevron) {
            PtlsFinalIcon(
                icon = PtlsFinalIcon.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = PtlsColors.tertiaryText,
            )
        }
    }
}

@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    icon: PtlsFinalIcon,
    iconTone: SettingsIconTone,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (enabled) {
                    // The whole row is clickable only when enabled, and a row tap sends !checked,
                    // the same value a switch tap would. When disabled, neither the row nor the
                    // Switch responds.
                    Modifier.clickable(onClick = { onCheckedChange(!checked) })
                } else {
                    Modifier
                },
            )
            .padding(horizontal = PtlsSpacing.md, vertical = PtlsSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconPlate(icon = icon, tone = iconTone)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = title,
                color = PtlsColors.primaryText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = PtlsColors.brandGreen,
                uncheckedThumbColor = PtlsColors.tertiaryText,
                uncheckedTrackColor = PtlsColors.secondaryBackground,
                disabledCheckedTrackColor = PtlsColors.fill,
                disabledUncheckedTrackColor = PtlsColors.fill,
            ),
        )
    }
}

@Composable
private fun SettingsIconPlate(
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
) {
    Box(
        modifier = Modifier
            .size(PtlsSpacing.rowIconSize)
            .background(
                color = tone.bg,
                shape = RoundedCornerShape(8.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        PtlsFinalIcon(
            icon = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = tone.fg,
        )
    }
}

@Composable
private fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 58.dp, end = PtlsSpacing.md),
        thickness = (1f / LocalDensity.current.density).dp,
        color = PtlsColors.separator,
    )
}

@Composable
private fun SignOutConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    PtlsActionSheet(
        title = "确定退出登录?",
        message = "退出后，部分功能将无法使用。",
        confirmText = "确定退出",
        onConfirm = onConfirm,
        onCancel = onDismiss,
    )
}

@Composable
private fun ClearCacheConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    PtlsActionSheet(
        title = "清理缓存？",
        message = "不影响已收藏线路、已下载攻略、游记草稿等用户数据。",
        confirmText = "确定清理",
        onConfirm = onConfirm,
        onCancel = onDismiss,
    )
}

/**
 * Only the required callbacks are passed, so push, update check and privacy withdrawal use their
 * no-op defaults.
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
