/*
 * Renders a help article found by id as one scrolling page: title and subtitle, optional mode
 * cards, numbered step cards, an optional handoff slot, a footer of action buttons and a yes/no
 * feedback row. The footer's first button comes from replayEntry, or from the article's
 * tryGuideKey when there is no replay entry. Either path resets that one guide key through
 * FirstRunGuideStore and stores a message from guideReplayConfirmation, which is shown under the
 * buttons. The contact button and the support sheet share a boolean flag owned by
 * HelpDetailScreen, and the confirmation and feedback states are keyed on articleId.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.features.profile.CustomerSupportSheet
import com.talvedor.lushu.android.ui.components.FirstRunGuideStore
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Returns null when the article has no guideKey, and otherwise the first GUIDE_REPLAY_ENTRIES
 * entry with the same guideKey. If several entries share a key the earliest wins, and if none
 * matches the result is also null, which sends the footer to its tryGuideKey fallback.
 */
fun HelpDetailArticle.replayEntry(): GuideReplayEntry? {
    val key = guideKey ?: return null
    return GUIDE_REPLAY_ENTRIES.firstOrNull { it.guideKey == key }
}

/**
 * Inserts the destination into a fixed sentence. The footer passes either the replay entry's
 * destination or the literal day-map name for the fallback button.
 */
fun guideReplayConfirmation(destination: String): String =
    "已设置，下次进入${destination}时自动播放"

/** 使用帮助详情页。 */
@Composable
fun HelpDetailScreen(articleId: String, onBack: () -> Unit) {
    // Looked up again on every recomposition, not cached; a null result means the id is unknown
    // and is handled by the placeholder branch below.
    val article = HelpDetailArticles.article(articleId)
    val context = LocalContext.current
    // Keyed on articleId, so a confirmation left from one article is dropped when the screen is
    // shown with another id; null means no message is drawn.
    val replayConfirmation = remember(articleId) { mutableStateOf<String?>(null) }
    // Not keyed, so the sheet's open state survives an articleId change; it is read after the page
    // Column so the sheet is emitted outside that layout.
    val showSupportSheet = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (PtlsColors.isDarkTheme) PtlsColors.pageBackground else PtlsColors.secondaryBackground)
            .testTag("help_detail_page"),
    ) {
        PtlsTopBar(title = "使用帮助", leading = { PtlsCircleBackButton(onClick = onBack) })

        // An unknown id still keeps the top bar and back button and only swaps the list for a
        // centered notice.
        if (article == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("该帮助内容暂未提供", color = PtlsColors.secondaryText)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .testTag("help_detail_list"),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(
                        text = article.title,
                        modifier = Modifier.testTag("help_detail_title"),
                        fontSize = 19.sp,
                        lineHeight = 25.sp,
                        color = PtlsColors.bodyText,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        text = article.subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 11.sp,
                        color = PtlsColors.tertiaryText,
                    )
                }

                // Skipping an empty list avoids adding a blank item that would still take an 8dp
                // gap in the list's spacing.
                if (article.modes.isNotEmpty()) {
                    // All mode cards share one keyed lazy item, so they scroll and recompose as a
                    // single block rather than as separate items.
                    item(key = "modes") {
                        Column(
                            modifier = Modifier.testTag("help_detail_modes"),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            article.modes.forEach { HelpModeCard(it) }
                        }
                    }
                }

                // Keys follow list position, not step content: the third step gets key "step-2"
                // and badge number 3. Keys are unique within one article.
                article.steps.forEachIndexed { index, step ->
                    item(key = "step-$index") { HelpStepCard(index + 1, step) }
                }

                // The card's content comes from HelpDetailScreenSlots and is added only when
                // showHandoff is true.
                if (article.showHandoff) item(key = "handoff", content = HelpDetailScreenSlots.handoffCard)

                item {
                    // Large font scales stack the actions vertically instead of side by side.
                    val verticalActions = LocalDensity.current.fontScale >= 1.2f
                    // Takes its modifier from the container so the same buttons get fillMaxWidth
                    // when stacked and weight(1f) in the row; weight is only reachable inside
                    // RowScope, which is why the caller builds that modifier.
                    val actions: @Composable (Modifier) -> Unit = { modifier ->
                        val replay = article.replayEntry()
                        if (replay != null) {
                            // A replay entry takes precedence; the day-map button below appears
                            // only when there is no replay entry and tryGuideKey is non-null, so
                            // the footer holds one or two buttons.
                            HelpFootButton(
                                text = "在页面里再看一遍引导",
                                icon = PtlsFinalIcon.Play,
                                primary = true,
                                modifier = modifier.testTag("help_detail_replay"),
                                onClick = {
                                    FirstRunGuideStore.reset(context, listOf(replay.guideKey))
                                    replayConfirmation.value = guideReplayConfirmation(replay.destination)
                                },
                            )
                        } else {
                            // Fallback path: resets the article's tryGuideKey and names the day
                            // map as the destination. With a null tryGuideKey only the contact
                            // button is drawn, and in the row layout its weight gives it the full
                            // width.
                            article.tryGuideKey?.let { guideKey ->
                                HelpFootButton(
                                    text = "去当日地图试一次",
                                    icon = PtlsFinalIcon.Play,
                                    primary = true,
                                    modifier = modifier.testTag("help_detail_try_map"),
                                    onClick = {
                                        FirstRunGuideStore.reset(context, listOf(guideKey))
                                        replayConfirmation.value = guideReplayConfirmation("当日地图")
                                    },
                                )
                            }
                        }
                        HelpFootButton(
                            text = "联系我们",
                            icon = PtlsFinalIcon.Support,
                            primary = false,
                            modifier = modifier.testTag("help_detail_contact"),
                            onClick = { showSupportSheet.value = true },
                        )
                    }
                    // Puts the confirmation text under the buttons; it appears once either primary
                    // button has been tapped and stays until articleId changes.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Example: at fontScale 1.3 the buttons stack at full width with 8dp gaps;
                        // at 1.0 two buttons split the row in equal halves with a 9dp gap.
                        if (verticalActions) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) { actions(Modifier.fillMaxWidth()) }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(9.dp),
                                verticalAlignment = Alignment.Top,
                            ) { actions(Modifier.weight(1f)) }
                        }
                        replayConfirmation.value?.let {
                            Text(
                                text = it,
                                color = PtlsColors.okInk,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                item(key = "feedback") { HelpFeedbackRow(articleId = articleId) }
            }
        }
    }

    // Set by the contact button and cleared by onDismiss, so closing the sheet is what lets it be
    // opened again.
    if (showSupportSheet.value) {
        CustomerSupportSheet(onDismiss = { showSupportSheet.value = false })
    }
}

/**
 * Primary buttons fill with a gradient from brandGreenLight to brandMountain and use inverse text;
 * secondary ones use a flat translucent fill and a theme-dependent green. The 44dp minimum height
 * holds even when the label is one short line.
 */
@Composable
private fun HelpFootButton(
    text: String,
    icon: PtlsFinalIcon,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    val contentColor = if (primary) PtlsColors.inverseText else {
        if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    }
    val background = if (primary) {
        Brush.linearGradient(listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain))
    } else {
        // Both stops are the same color, so this brush paints a flat fill while letting one
        // background call serve both variants.
        Brush.linearGradient(listOf(Color(0xFF2F7266).copy(alpha = 0.08f), Color(0xFF2F7266).copy(alpha = 0.08f)))
    }
    // clip comes before clickable so the press indication stays inside the rounded shape, and
    // padding comes last so it lies inside the click area.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(background, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PtlsFinalIcon(
            icon = icon,
            modifier = Modifier.size(14.dp),
            tint = contentColor,
        )
        // weight with fill = false lets the label take only the width it needs, up to what is left
        // beside the 14dp icon. Short labels stay centered with the icon; long ones wrap to at
        // most two lines instead of pushing the icon out.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/**
 * Draws an icon tile beside a text column whose summary is built from three parts, with only the
 * middle part styled.
 */
@Composable
private fun HelpModeCard(card: HelpDetailModeCard) {
    val shape = RoundedCornerShape(12.dp)
    val green = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    // In dark theme both greens collapse to brandGreenPale; in light theme the icon uses
    // brandMountain while the emphasis text uses brandGreen.
    val emphasisGreen = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandMountain
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, shape, clip = false)
            .background(PtlsColors.raisedSurface, shape)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Color(0xFF2F7266).copy(alpha = 0.10f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(icon = card.icon, modifier = Modifier.size(17.dp), tint = emphasisGreen)
        }
        // weight(1f) gives the text column whatever is left after the 34dp tile and the 10dp gap,
        // so summaries wrap rather than overflow the card.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.title, fontSize = 15.sp, color = PtlsColors.bodyText, fontWeight = FontWeight.ExtraBold)
                // A null badge leaves the title alone on its line with no trailing gap.
                card.badge?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(start = 5.dp),
                        fontSize = 12.sp,
                        color = PtlsColors.okInk,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // pushStyle and pop bracket only the emphasis. With head "A", emphasis "B" and tail
            // "C", only B is bold green; without the pop, C would be styled too.
            Text(
                text = buildAnnotatedString {
                    append(card.summaryHead)
                    pushStyle(SpanStyle(color = green, fontWeight = FontWeight.Bold))
                    append(card.emphasis)
                    pop()
                    append(card.summaryTail)
                },
                fontSize = 11.sp,
                lineHeight = 17.sp,
                color = PtlsColors.secondaryText,
            )
        }
    }
}

/**
 * Shows the step number in a filled circle next to the title, then either the step's screenshot or
 * a cue placeholder, then the summary.
 */
@Composable
private fun HelpStepCard(number: Int, step: HelpDetailStep) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, shape, clip = false)
            .background(PtlsColors.raisedSurface, shape)
            .padding(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(if (PtlsColors.isDarkTheme) PtlsColors.brandGreen else PtlsColors.brandMountain, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("$number", fontSize = 12.sp, color = PtlsColors.inverseText, fontWeight = FontWeight.ExtraBold) }
            Text(step.title, fontSize = 15.sp, color = PtlsColors.bodyText, fontWeight = FontWeight.ExtraBold)
        }
        // When shot is null, a 112dp soft box showing the cue text, centered, takes the
        // screenshot's place so step cards keep a visual block.
        step.shot?.let { shot ->
            HelpStepShot(shot, modifier = Modifier.padding(top = 8.dp))
        } ?: Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(112.dp)
                .background(PtlsColors.surfaceSoft, RoundedCornerShape(12.dp))
                .padding(18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = step.cue,
                color = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            text = step.summary,
            modifier = Modifier.padding(top = 5.dp),
            fontSize = 11.sp,
            lineHeight = 17.sp,
            color = PtlsColors.secondaryText,
        )
    }
}

/**
 * choice is null until the reader answers; either pill replaces the prompt and both pills with a
 * thank-you line, and nothing here sets it back to null. It is keyed on articleId, so a new
 * article asks again.
 */
@Composable
private fun HelpFeedbackRow(articleId: String) {
    val choice = remember(articleId) { mutableStateOf<Boolean?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("help_detail_feedback"),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val current = choice.value
        if (current == null) {
            Text("这篇帮助解决问题了吗？", fontSize = 12.sp, color = PtlsColors.tertiaryText)
            FeedbackPill("有用", "help_detail_feedback_yes") { choice.value = true }
            FeedbackPill("没解决", "help_detail_feedback_no") { choice.value = false }
        } else {
            // The negative answer's message points the reader back to the contact button in the
            // footer above.
            Text(
                if (current) "谢谢反馈，有用就好。" else "谢谢反馈。还没解决的话，可以点上面的「联系我们」。",
                fontSize = 12.sp,
                color = PtlsColors.secondaryText,
            )
        }
    }
}

/**
 * The outer Box gives a 44dp minimum touch height and carries the click and test tag, while the
 * border sits on the Text so the visible pill stays small; the 999dp radius gives it fully rounded
 * ends.
 */
@Composable
private fun FeedbackPill(text: String, tag: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .border(1.dp, Color(0x261A2D28), RoundedCornerShape(999.dp))
                .padding(horizontal = 13.dp, vertical = 3.5.dp),
            fontSize = 12.sp,
            color = PtlsColors.tertiaryText,
        )
    }
}
