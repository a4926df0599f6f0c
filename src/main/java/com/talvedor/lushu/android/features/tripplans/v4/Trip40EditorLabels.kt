/*
 * Holds the fixed Chinese text of the trip editor as composable lambdas stored in one object, so
 * callers pass a field straight into a slot instead of writing Text inline. The receiver type
 * decides where each value fits: RowScope ones fit Material3 button content slots, receiver-less
 * ones fit slots like AlertDialog's title and text or a text field's label, and one LazyItemScope
 * value fits only inside a lazy list item. Each lambda is created once, when the object is first
 * accessed, and holds no state, so there is no call order to respect. Most labels leave font and
 * colour to the surrounding Material theme and set only the text.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Fixed text content reused by the trip editor's buttons, dialogs and list items. */
internal object Trip40EditorLabels {
    /**
     * Says the map service is off and routes are estimated as straight lines. The 180.dp top
     * padding is fixed in the label, so it sits at the same offset wherever it is placed, and a
     * caller cannot shift it except by wrapping it.
     */
    internal val mapServiceOffNote: @Composable () -> Unit = {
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
     * labels recur as separate values, for example "返回" also in backLabel, stopMenuBackLabel,
     * dayMenuBackLabel, titleDialogBackLabel and noteDialogBackLabel, so rewording one leaves the
     * others unchanged.
     */
    internal val topBarBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    /**
     * "更多" ("more") is a plain word label; the menu it opens is defined by the button that holds
     * it.
     */
    internal val moreLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "更多")
    }

    /**
     * The text asks the user to confirm and then retry the original request, so the action behind
     * it is expected to resend the request that failed rather than start a new one.
     */
    internal val retryOriginalLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认并重试原请求")
    }

    /**
     * The label promises a read-only reload from the cloud; it differs from reloadCloudLabel only
     * by "仅查看", which is the part that sets the user's expectation.
     */
    internal val reloadCloudViewOnlyLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重新读取云端，仅查看")
    }

    /**
     * The text promises that opening the latest trip keeps the local draft, so the action behind
     * it should not discard the draft.
     */
    internal val viewLatestKeepDraftLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "查看最新行程，保留草稿")
    }

    /**
     * Same text as undoLabel, "撤销", but a separate field, so changing one leaves the other as it
     * is.
     */
    internal val noticeUndoLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销")
    }

    /**
     * Fixed at 13.sp, smaller than the theme default that the plain labels use, and it starts with
     * the same "‹" glyph as previousDayLabel.
     */
    internal val allDaysLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "‹ 全部",
            fontSize = 13.sp
        )
    }

    /**
     * Single-glyph labels like this one, nextDayLabel, moveEarlierLabel, moveLaterLabel and
     * menuLabel carry no words, so the button holding them is the only place to add any spoken
     * description.
     */
    internal val previousDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "‹")
    }

    internal val nextDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "›")
    }

    internal val undoLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销")
    }

    internal val redoLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "恢复")
    }

    /**
     * The LazyItemScope receiver means this can only be called inside a lazy list item block, for
     * example item { nothingToHandleNote() }, and not in a button slot. The text tells the user
     * there is nothing left to handle.
     */
    internal val nothingToHandleNote: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(text = "没有需要处理的事，按你的节奏出发")
    }

    internal val pickOutToBackupLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "挑出放进备选")
    }

    internal val overSplitDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val viewStopLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看这个点")
    }

    internal val moveToBackupLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "把它放进备选")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试")
    }

    internal val retryRouteLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试路线")
    }

    /**
     * This text is identical to overSplitDayLabel and dayMenuSplitLabel but is a separate value,
     * so each one must be edited on its own.
     */
    internal val tiredSplitDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    /**
     * This offers to fill in the days between official entries, while insertBlankDayLabel below
     * offers to add one empty day; the two texts point to different actions.
     */
    internal val fillOfficialGapLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "补上官方中间的天")
    }

    internal val insertBlankDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "中间加一天空的")
    }

    internal val findStayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "找住宿")
    }

    internal val lookLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看")
    }

    /**
     * Same text, "看看", as lookLabel but a separate value, so each must be reworded on its own.
     */
    internal val otherLookLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "看看")
    }

    internal val closeNoticeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "关闭说明")
    }

    internal val addDayAtEndLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "在最后加一天")
    }

    internal val retrySeasonsLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重试推荐季节")
    }

    internal val officialGuidesLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "官方攻略")
    }

    internal val moveEarlierLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "↑")
    }

    internal val moveLaterLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "↓")
    }

    internal val menuLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "⋯")
    }

    internal val stayElsewhereLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改住别处")
    }

    /**
     * This is the longest button label and is fixed at 13.sp. It tells the user that tonight's
     * stay is not chosen yet and that the next day will start from wherever they stay, so in a
     * narrow button it may wrap onto several lines.
     */
    internal val stayUndecidedHint: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "今晚住哪还没定 · 点这里找住宿，第二天会从住的地方出发",
            fontSize = 13.sp
        )
    }

    internal val backToPlannedLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改回要去")
    }

    internal val findPlaceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "找地方")
    }

    internal val backToTripLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    /**
     * Receiver-less title and note for a notice that the trip was updated and navigation has to be
     * chosen again.
     */
    internal val tripUpdatedTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程已更新")
    }

    internal val chooseNavigationAgainNote: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "请重新选择导航路线")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    /**
     * "行程" is only the menu title; the back button of the same menu is moreMenuBackLabel.
     */
    internal val moreMenuTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程")
    }

    internal val adjustDaysLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整天数")
    }

    internal val editNameAndDateLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改名字和出发日期")
    }

    internal val checklistLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "行前清单")
    }

    internal val undoLastLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "撤销上一步")
    }

    internal val redoLastLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "恢复刚撤销")
    }

    internal val reloadCloudLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "重新读取云端行程")
    }

    /**
     * The text asks the user to confirm before the local draft is restored, so the action behind
     * it should replace the shown trip only after that confirmation.
     */
    internal val restoreLocalDraftLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认并恢复本机草稿")
    }

    internal val leaveTripLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "离开行程")
    }

    internal val stopMenuBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val dayMenuSplitLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    internal val mergeNextDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "和后一天合成一天")
    }

    internal val stayExtraDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "在这里多待一天")
    }

    internal val dayMenuNoteLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "备注和出发时间")
    }

    internal val editTitleLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "改标题")
    }

    internal val dayMenuReorderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整这一天的顺序")
    }

    internal val dayMenuBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val moveToOtherDayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "移到别的天")
    }

    internal val stopMenuReorderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "调整这一天的顺序")
    }

    internal val changeStayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "换一家住")
    }

    internal val readOfficialIntroLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "查看官方介绍")
    }

    internal val removeFromTripLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "从行程里删掉")
    }

    /**
     * confirmSplitLabel and keepDayWholeLabel are the two answers of the split dialog titled by
     * splitDialogTitle. "先不拆" ("don't split for now") should leave the day unchanged.
     */
    internal val confirmSplitLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确认拆成两天")
    }

    internal val keepDayWholeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "先不拆")
    }

    /**
     * Receiver-less, so it cannot be put into a button slot; the RowScope value with the same text
     * is dayMenuSplitLabel.
     */
    internal val splitDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "拆成两天")
    }

    /**
     * Emits no UI. It can fill a required slot that should show nothing, and being a single stored
     * value it avoids writing a new empty lambda at each call site.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Same text, "返回行程", as backToTripLabel and otherBackToTripLabel, held as a third separate
     * value.
     */
    internal val moreMenuBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    internal val comparingTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "正在比较两种走法")
    }

    /**
     * The message states that the current trip stays unchanged during the comparison, so nothing
     * should be applied before the user picks useNewOrderLabel or keepOrderLabel.
     */
    internal val comparingNote: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "正在按真实道路比较，当前行程保持原样。")
    }

    /**
     * These two answer the comparison shown by comparingTitle and comparingNote: "按这个顺序" takes the
     * new order and "保持原样" keeps the current one.
     */
    internal val useNewOrderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "按这个顺序")
    }

    internal val keepOrderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "保持原样")
    }

    /**
     * "排顺路" names the dialog that reorders stops along the route; its answers are useNewOrderLabel
     * and keepOrderLabel.
     */
    internal val orderDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "排顺路")
    }

    /**
     * titleConfirmLabel and noteConfirmLabel both read "确定" but belong to different dialogs and
     * are kept apart.
     */
    internal val titleConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确定")
    }

    internal val titleDialogBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val titleDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "改这一天的标题")
    }

    internal val closeIntroLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "关闭")
    }

    internal val otherBackToTripLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回行程")
    }

    /**
     * Shown when the official introduction is locked; the note below says stop names and positions
     * stay in the trip, and only the introduction needs the entitlement to be confirmed again.
     */
    internal val introLockedTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "续费后可看介绍")
    }

    internal val introLockedNote: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "行程里的点名和位置照常保留，官方介绍需要重新确认权益。")
    }

    /**
     * Sends the user to the cloud trip first, in line with draftKeptNote, which rules out
     * overwriting it directly.
     */
    internal val viewCloudFirstLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "先看云端行程")
    }

    /**
     * The text says the full draft is kept and that the original version, the local copy and the
     * latest cloud copy must be checked before submitting, so an overwrite without that check
     * would go against what the user is told.
     */
    internal val draftKeptNote: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "完整草稿已保留。确认原版本、本机和最新云端后再选择提交，不能直接覆盖。")
    }

    internal val noteConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "确定")
    }

    internal val noteDialogBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "返回")
    }

    internal val noteDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "备注和出发时间")
    }

    /**
     * Receiver-less, so it fits a text field's label slot; the receiver-less noteDialogTitle above
     * can label the dialog that holds it.
     */
    internal val dayNoteFieldLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "这一天的备注")
    }

    /**
     * The label tells the user to type the time as HH:mm and that a blank field clears it. It only
     * displays this rule and does no parsing or checking itself, so the field's handler has to
     * accept both a blank entry and an entry such as 08:30.
     */
    internal val departureTimeFieldLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "出发时间 HH:mm，留空清除")
    }
}
