package com.talvedor.lushu.android.features.help

/** FAQ 题目尾部图标状态。 */
enum class HelpFaqTrailing { Chevron, Expand, Collapse }
