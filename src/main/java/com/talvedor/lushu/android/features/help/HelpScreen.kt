/*
 * Builds the help page: a search field, a section for replaying first-run guides, and FAQ topics
 * filtered by the query. Topics come from HELP_ARTICLE_IDS through HelpDetailArticles, and an id
 * with no article is dropped. The list is built once per composition of HelpScreen, and
 * filterHelpTopics narrows it again on each recomposition. Replaying a guide resets its key in
 * FirstRunGuideStore and shows a confirmation line. Topics with a detail id open their article
 * through onOpenArticle.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.FirstRunGuideKeys
import com.talvedor.lushu.android.ui.components.FirstRunGuideStore
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** Guides that can be replayed from help; an article's guideKey picks one by key. */
val GUIDE_REPLAY_ENTRIES: List<GuideReplayEntry> = listOf(
    GuideReplayEntry(
        guideKey = FirstRunGuideKeys.JourneyMap,
        title = "当日地图怎么用",
        summary = "3 步上手 · 每天的点位、走向、导航都在这一页",
        destination = "当日地图",
    ),
)

/** Ids of the help articles, in list order. */
private val HELP_ARTICLE_IDS = listOf("journey-map", "navigation-modes")

/** The FAQ list: one detail topic per help article. */
internal fun helpTopics(): List<HelpTopic> = HELP_ARTICLE_IDS.mapNotNull { id ->
    HelpDetailArticles.article(id)?.let { HelpTopic(group = "使用帮助", title = it.title, answer = it.subtitle, detailId = id) }
}

/** A blank query keeps every topic; otherwise the title or answer must contain it. */
internal fun filterHelpTopics(topics: List<HelpTopic>, query: String): List<HelpTopic> {
    // Surrounding spaces are dropped first, so "  地图 " becomes "地图", which matches any title or
    // answer containing it.
    val needle = query.trim()
    // An empty or all-space query returns the given list itself.
    if (needle.isEmpty()) return topics
    return topics.filter { it.title.contains(needle, ignoreCase = true) || it.answer.contains(needle, ignoreCase = true) }
}

/**
 * hasDetail is checked first, so a topic with a detail always gets the chevron, even when expanded
 * is true; only topics without a detail switch between Expand and Collapse.
 */
internal fun helpFaqTrailing(hasDetail: Boolean, expanded: Boolean): HelpFaqTrailing = when {
    hasDetail -> HelpFaqTrailing.Chevron
    expanded -> HelpFaqTrailing.Collapse
    else -> HelpFaqTrailing.Expand
}

/**
 * The icon is derived from helpFaqTrailing, so the two stay in step; for example, (false, true)
 * gives Collapse and an up arrow.
 */
internal fun helpFaqTrailingIcon(hasDetail: Boolean, expanded: Boolean): ImageVector = when (helpFaqTrailing(hasDetail, expanded)) {
    HelpFaqTrailing.Chevron -> Icons.AutoMirrored.Filled.KeyboardArrowRight
    HelpFaqTrailing.Expand -> Icons.Filled.KeyboardArrowDown
    HelpFaqTrailing.Collapse -> Icons.Filled.KeyboardArrowUp
}

/** 使用帮助：新手引导重看、常见问题（带详情的进入详情页，其余就地展开）。 */
@Composable
fun HelpScreen(onBack: () -> Unit, onOpenArticle: (String) -> Unit) {
    val context = LocalContext.current
    // These remember calls keep state across recompositions, but not across configuration changes
    // or leaving the screen.
    val query = remember { mutableStateOf("") }
    val expandedTitle = remember { mutableStateOf<String?>(null) }
    val replayConfirmation = remember { mutableStateOf<String?>(null) }
    // The list is built once; later recompositions reuse it and only filter it.
    val topics = remember { helpTopics() }
    // This is recomputed on every recomposition from the current query.
    val visible = filterHelpTopics(topics, query.value)
    Column(Modifier.fillMaxSize().background(PtlsColors.secondaryBackground).testTag("help_page")) {
        PtlsTopBar(title = "使用帮助", leading = { PtlsCircleBackButton(onClick = onBack) })
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "query") {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("help_search"),
                    singleLine = true,
                    placeholder = { Text("搜索问题") },
                )
            }
            // The guide section appears only with a blank query, the same test filterHelpTopics
            // applies after trimming; a query of only spaces therefore shows the guides and every
            // topic.
            if (query.value.isBlank() && GUIDE_REPLAY_ENTRIES.isNotEmpty()) {
                item(key = "guides-title", content = HelpScreenSlots.guidesHeader)
                GUIDE_REPLAY_ENTRIES.forEach { entry ->
                    item(key = "guide-${entry.guideKey}") {
                        Row(
                            Modifier.fillMaxWidth().background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                                .clickable {
                                    // Only this entry's key is passed, so no other guide key is
                                    // reset.
                                    FirstRunGuideStore.reset(context, listOf(entry.guideKey))
                                    replayConfirmation.value = guideReplayConfirmation(entry.destination)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                                .testTag("help_guide_${entry.guideKey}"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            PtlsFinalIcon(entry.icon, Modifier.size(16.dp), PtlsColors.brandGreen)
                            Column(Modifier.weight(1f)) {
                                Text(entry.title, color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text(entry.summary, color = PtlsColors.secondaryText, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // Only the guide clicks set this text, and nothing here sets it back to null. Once
                // shown, it stays for the life of this composition; a query hides it, and clearing
                // the query brings it back.
                replayConfirmation.value?.let { text ->
                    item(key = "guide-confirmation") { Text(text, color = PtlsColors.okInk, fontSize = 12.sp) }
                }
            }
            item(key = "faq-title", content = HelpScreenSlots.faqHeader)
            // When nothing matches, a single empty note takes the place of the topic items.
            if (visible.isEmpty()) {
                item(key = "faq-empty", content = HelpScreenSlots.faqEmptyNote)
            } else {
                // For topics without a detailId this callback does nothing; the expandedTitle
                // state remembered above is passed in with the visible topics.
                HelpTopicItem(visible, { topic -> topic.detailId?.let(onOpenArticle) }, expandedTitle)
            }
        }
    }
}
