package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

// Opens the topic's detail page if it has one, otherwise toggles its inline expansion.
private class HelpTopicItemClick(
    private val topic: HelpTopic,
    private val onTopicClick: (String) -> Unit,
    private val scope: LazyItemScope,
    private val expanded: Boolean,
    private val expandedTitle: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (topic.detailId != null) {
            onTopicClick(topic.detailId)
        } else {
            // Clicking the already expanded topic collapses it, and any other topic replaces the
            // title, so at most one topic is expanded.
            expandedTitle.value = if (expanded) null else topic.title
        }
    }
}
