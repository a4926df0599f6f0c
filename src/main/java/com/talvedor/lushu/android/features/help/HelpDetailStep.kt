package com.talvedor.lushu.android.features.help

/**
 * 详情图文步骤：标题、单段长文 summary、summary 中要强调的 cue，以及可选的示意图类型。
 */
data class HelpDetailStep(
    val title: String,
    val summary: String,
    /** summary 里要加粗的目标文本（如「天数条」）。 */
    val cue: String,
    /** 配图示意类型，可空。 */
    val shot: HelpShotKind? = null,
)
