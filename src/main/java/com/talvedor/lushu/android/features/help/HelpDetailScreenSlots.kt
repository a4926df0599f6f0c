/*
 * Exposes the help detail screen's handoff card as a lazy-list item slot that only renders
 * HelpHandoffCard.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:max-line-length", "ktlint:standard:class-naming")
object HelpDetailScreenSlots {
  internal val handoffCard: @Composable LazyItemScope.() -> Unit = { ->
    HelpHandoffCard()
  }
}
