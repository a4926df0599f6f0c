package com.talvedor.lushu.android.features.profile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

private val SettingsCoolTone = SettingsIconTone(Color(0x1F4F8A9F), Color(0xFF4F8A9F))
private val SettingsBrandTone = SettingsIconTone(Color(0x1A376E64), PtlsColors.brandGreen)
private val SettingsMutedTone = SettingsIconTone(Color(0x122A352F), PtlsColors.tertiaryText)

@Composable
private fun AppearanceSection(
    appearance: DisplayPreferenceStore.Appearance,
    context: Context,
    largeTextEnabled: Boolean
) {
    Column {
        val setAppearance = remember(context) { { mode: DisplayPreferenceStore.Appearance -> DisplayPreferenceStore.setAppearance(context, mode) } }
        SettingsAppearanceRow(appearance = appearance, onChange = setAppearance)
        SettingsDivider()
        val setText = remember(context) { { enabled: Boolean -> DisplayPreferenceStore.setLargeTextEnabled(context, enabled) } }
        SettingsToggleRow("大字模式", "全局放大一档半，看得更清楚", PtlsFinalIcon.TextSize, SettingsCoolTone, largeTextEnabled, setText)
    }
}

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
        SettingsRow(
            title = "已屏蔽的内容",
            subtitle = "屏蔽仅保存在本机，可随时恢复显示",
            trailing = if (hiddenMomentsCount.value > 0) "${hiddenMomentsCount.value} 条" else null,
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
