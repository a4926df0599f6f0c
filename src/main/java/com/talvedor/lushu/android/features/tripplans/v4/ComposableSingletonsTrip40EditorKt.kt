package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Fixed text content reused by the trip editor's buttons, dialogs and list items. */
internal object `ComposableSingletons$Trip40EditorKt` {
    /**
     * Each value here captures nothing and is built once when the object loads, so every
     * recomposition reuses the same instance. Anything that needs a parameter or reads state
     * cannot live here and must stay inline at its call site. This note sits 180.dp below the top,
     * so it only clears whatever is drawn above it if that area keeps roughly that height; the
     * 16.dp start inset lines it up with the other body text.
     */
    internal val `lambda$_568529754`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "地图服务没开，路线先按直线估算",
            fontSize = 13.sp,
            modifier = Modifier.padding(
                start = 16.dp,
                top = 180.dp
            )
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these values can
     * only be passed where a Row-scoped slot is expected, not dropped in as free text. Several
     * labels recur as separate values, for example "返回" also at 183, 223, 251, 318 and 354, so
     * rewording one leaves the others unchanged.
     */
    internal val `lambda$_2026912062`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$_654747975`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "更多")
    }

    /**
     * This label tells the user that confirming also resends the earlier request, so the action
     * behind the button has to do both steps.
     */
    internal val `lambda$_125011948`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认并重试原请求")
    }

    /**
     * The label promises a read-only reload from the cloud; it differs from 211 only by "仅查看",
     * which is the part that sets the user's expectation.
     */
    internal val `lambda$1826456957`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重新读取云端，仅查看")
    }

    /**
     * This wording commits to keeping the local draft while the newest cloud trip is shown.
     */
    internal val `lambda$_96413156`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "查看最新行程，保留草稿")
    }

    internal val `lambda$_1234122628`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销")
    }

    /**
     * At 13.sp this back link is sized below the default body text. The arrow glyph is part of the
     * string itself.
     */
    internal val `lambda$1779071772`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "‹ 全部",
            fontSize = 13.sp
        )
    }

    /**
     * Single-glyph labels like this one, 60, 140, 144 and 148 carry no words, so the button
     * holding them is the only place to add any spoken description.
     */
    internal val `lambda$1052790725`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "‹")
    }

    internal val `lambda$_175548531`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "›")
    }

    internal val `lambda$982283873`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销")
    }

    internal val `lambda$_1231473064`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "恢复")
    }

    /**
     * The LazyItemScope receiver means this can only be emitted as lazy-list item content; it is
     * the message for a list with nothing left to handle.
     */
    internal val `lambda$_2046549599`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(text = "没有需要处理的事，按你的节奏出发")
    }

    internal val `lambda$_579633366`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "挑出放进备选")
    }

    internal val `lambda$_334661087`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val `lambda$_635477933`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看这个点")
    }

    internal val `lambda$570490115`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "把它放进备选")
    }

    internal val `lambda$_1440319094`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试")
    }

    internal val `lambda$1909673778`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试路线")
    }

    /**
     * This text is identical to 80 and 227 but is a separate value, so each one must be edited on
     * its own.
     */
    internal val `lambda$159858193`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val `lambda$_1589957392`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "补上官方中间的天")
    }

    internal val `lambda$1900168743`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "中间加一天空的")
    }

    internal val `lambda$955194319`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "找住宿")
    }

    internal val `lambda$_794621266`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看")
    }

    internal val `lambda$_1514606073`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看")
    }

    internal val `lambda$139125822`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "关闭说明")
    }

    internal val `lambda$_1610874461`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "在最后加一天")
    }

    internal val `lambda$_1706588257`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试推荐季节")
    }

    internal val `lambda$_254220249`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "官方攻略")
    }

    internal val `lambda$680994556`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "↑")
    }

    internal val `lambda$_1181996955`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "↓")
    }

    internal val `lambda$_441984557`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "⋯")
    }

    internal val `lambda$794787331`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改住别处")
    }

    /**
     * The hint says the next day will start from where the user stays, which ties the lodging
     * choice to the next day's starting point.
     */
    internal val `lambda$1466240111`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "今晚住哪还没定 · 点这里找住宿，第二天会从住的地方出发",
            fontSize = 13.sp
        )
    }

    internal val `lambda$181783684`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改回要去")
    }

    internal val `lambda$_1478996469`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "找地方")
    }

    internal val `lambda$_600761283`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    /**
     * A plain () -> Unit without a scope fits slots such as dialog titles and bodies, which do not
     * provide a Row scope.
     */
    internal val `lambda$_2076520824`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程已更新")
    }

    internal val `lambda$1762613897`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "请重新选择导航路线")
    }

    internal val `lambda$_369624730`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$_469712645`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程")
    }

    internal val `lambda$_1271012405`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整天数")
    }

    internal val `lambda$1708456436`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改名字和出发日期")
    }

    internal val `lambda$_1170458318`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "行前清单")
    }

    internal val `lambda$_305278663`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销上一步")
    }

    internal val `lambda$_1185827304`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "恢复刚撤销")
    }

    internal val `lambda$_2066375945`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重新读取云端行程")
    }

    internal val `lambda$526290983`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认并恢复本机草稿")
    }

    internal val `lambda$_462432047`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "离开行程")
    }

    internal val `lambda$_832150168`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$_1733537843`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val `lambda$1245930998`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "和后一天合成一天")
    }

    internal val `lambda$1953957269`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "在这里多待一天")
    }

    internal val `lambda$1902642770`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "备注和出发时间")
    }

    internal val `lambda$_1632983756`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改标题")
    }

    internal val `lambda$_924957485`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整这一天的顺序")
    }

    internal val `lambda$_1964785951`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$2077001875`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "移到别的天")
    }

    internal val `lambda$278762260`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整这一天的顺序")
    }

    internal val `lambda$_1574562633`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "换一家住")
    }

    internal val `lambda$632217774`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "查看官方介绍")
    }

    internal val `lambda$_1519477355`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "从行程里删掉")
    }

    internal val `lambda$939887626`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认拆成两天")
    }

    internal val `lambda$_1771113204`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "先不拆")
    }

    internal val `lambda$868359125`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val `lambda$1384221826`: @Composable () -> Unit = {
    }

    internal val `lambda$_189790553`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    internal val `lambda$_1163500802`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "正在比较两种走法")
    }

    /**
     * The message states that the current trip stays unchanged during the comparison, so nothing
     * should be applied before the user picks 302 or 306.
     */
    internal val `lambda$1420794013`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "正在按真实道路比较，当前行程保持原样。")
    }

    internal val `lambda$_978387844`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "按这个顺序")
    }

    internal val `lambda$_450346114`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "保持原样")
    }

    internal val `lambda$296784199`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "排顺路")
    }

    internal val `lambda$_438605837`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确定")
    }

    internal val `lambda$_1613389323`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$810915134`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "改这一天的标题")
    }

    internal val `lambda$419299992`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "关闭")
    }

    internal val `lambda$_421053272`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    internal val `lambda$_1394763521`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "续费后可看介绍")
    }

    /**
     * This text promises that place names and locations are kept when access to the official
     * descriptions lapses.
     */
    internal val `lambda$1189531294`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程里的点名和位置照常保留，官方介绍需要重新确认权益。")
    }

    internal val `lambda$1136277778`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "先看云端行程")
    }

    /**
     * The message says the full draft is kept and cannot simply overwrite the cloud copy. The user
     * is expected to compare the original, local and latest cloud versions first.
     */
    internal val `lambda$_1874717604`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "完整草稿已保留。确认原版本、本机和最新云端后再选择提交，不能直接覆盖。")
    }

    internal val `lambda$2131699701`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确定")
    }

    internal val `lambda$_268933709`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val `lambda$_2028386998`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "备注和出发时间")
    }

    internal val `lambda$873044889`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "这一天的备注")
    }

    /**
     * The label states the input rule: a 24-hour time written as HH:mm, where an empty field
     * clears the departure time.
     */
    internal val `lambda$1207904962`: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "出发时间 HH:mm，留空清除")
    }
}
