package com.talvedor.lushu.android.features.help

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

/** 详情正文内容库（按 detailId 查文章）。 */
object HelpDetailArticles {

    /**
     * Returns null for any id not listed here, so callers must handle a missing article. The id
     * "journey-map" is also the guide key that guideKey and tryGuideKey name.
     */
    fun article(id: String): HelpDetailArticle? = when (id) {
        "journey-map" -> journeyMap()
        "navigation-modes" -> navigationModes()
        else -> null
    }

    /**
     * The subtitle promises three steps, so adding or removing a step means updating
     * subtitle too.
     */
    private fun journeyMap() = HelpDetailArticle(
        title = "当日地图怎么用",
        subtitle = "3 步上手 · 每天的点位、走向、导航都在这一页",
        steps = listOf(
            HelpDetailStep(
                title = "底部切换天数",
                summary = "底部面板第一行就是天数条，点哪天看哪天；每格下方的小数字是当天里程。",
                cue = "天数条",
                shot = HelpShotKind.DaySwitch,
            ),
            HelpDetailStep(
                title = "上滑看全部游玩点",
                summary = "列表按开车顺序排，点某一行，地图上对应的点会放大跳一下；顶部还能按点位类型筛选。",
                cue = "游玩点",
                shot = HelpShotKind.PoiList,
            ),
            HelpDetailStep(
                title = "一键导航出发",
                summary = "点右下角绿色按钮，选一种导航方式（三种模式的区别见下一篇），App 会把今天的路线和点位带进高德开导。",
                cue = "开始今日导航",
                shot = HelpShotKind.NavGo,
            ),
        ),
        guideKey = "journey-map",
    )

    /**
     * tryGuideKey must be a FirstRunGuideKeys value. Each card's head, emphasis and tail read in
     * order as one sentence.
     */
    private fun navigationModes() = HelpDetailArticle(
        title = "一键导航的三种模式有什么区别",
        subtitle = "选错不要紧，随时可以回地图页换一种",
        modes = listOf(
            HelpDetailModeCard(PtlsFinalIcon.Navigation, "线路导航", "推荐",
                "按整条路线走、一站不落。", "第一次跑这条线", "、想完整体验攻略选它。"),
            HelpDetailModeCard(PtlsFinalIcon.Pin, "自选点导航", null,
                "自己挑几个点直达，不按整条路线绕。", "二刷、时间紧", "、只想去某几个点选它。"),
            HelpDetailModeCard(PtlsFinalIcon.Mix, "沿线路 + 自选点", null,
                "主线照走，途中随手加自选点减点。", "想灵活机动", "、边走边定选它。"),
        ),
        showHandoff = true,
        tryGuideKey = "journey-map",
    )
}
