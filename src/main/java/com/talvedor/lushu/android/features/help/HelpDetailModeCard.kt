package com.talvedor.lushu.android.features.help

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

/**
 * 导航模式卡：icon / 标题 / pill 角标（仅「线路导航」带）/ 摘要。摘要是「前缀 + 加粗片段 +
 * 后缀」三段。
 */
data class HelpDetailModeCard(
    val icon: PtlsFinalIcon,
    val title: String,
    /** 角标文字（可空，仅推荐项有）。 */
    val badge: String? = null,
    val summaryHead: String,
    val emphasis: String,
    val summaryTail: String,
)
