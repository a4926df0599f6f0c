/*
 * Gives commerce screens one shared page frame and picks one of three layouts. The benefit style
 * is checked first and wins over showColumn; otherwise the page is either a plain column or a
 * Scaffold under the brand top bar. Callers pass list items as a LazyListScope block, plus
 * optional row actions and a bottom bar, and every layout uses them.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.benefits.BenefitPage
import com.talvedor.lushu.android.ui.components.PtlsBrandTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Commerce screen: a title row with a back button and actions, a lazy content list and a bottom bar.
// With showColumn set, it is laid out as a plain column instead of a Scaffold with the brand top bar.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun CommercePage(
  title: String,
  onBack: () -> Unit,
  actions: @Composable RowScope.() -> Unit = {},
  bottomBar: @Composable () -> Unit = {},
  showColumn: Boolean = false,
  useBenefitStyle: Boolean = false,
  content: LazyListScope.() -> Unit,
) {
  // Commerce screens opened from a benefit keep the benefit pages' look.
  if (useBenefitStyle) return BenefitPage(title, onBack, bottomBar = bottomBar, content = content)
  // The column only fills the width, so its height comes from its content and the parent's limits.
  if (showColumn) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The minimum height of 44dp keeps the back button easy to tap, even in a compact row.
        TextButton(
          onClick = onBack,
          modifier = Modifier.heightIn(min = 44.dp),
        ) { Text("返回") }
        // Weight 1f gives the title all the row width left over, which pushes the actions to the
        // far end.
        Text(
          text = title,
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.titleMedium,
        )
        // Actions run inside RowScope, so they can use weight or align themselves.
        actions()
      }
      // With weight(1f, fill = false), the list takes only the height it needs, up to the space
      // left. A long list therefore can't push the bottom bar off screen.
      LazyColumn(
        modifier = Modifier
          .weight(1f, fill = false)
          .fillMaxWidth()
          .testTag("commerce_page"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
      )
      // The bottom bar goes straight under the list, not at the bottom of the screen.
      bottomBar()
    }
    // Returning here keeps the Scaffold layout from also being drawn.
    return
  }
  // consumeWindowInsets marks the Scaffold's padding as used. imePadding then adds only the part
  // of the keyboard height not already covered, so the space isn't counted twice. Only this layout
  // tags the title for tests.
  Scaffold(
    topBar = {
      PtlsBrandTopBar(
        actions = {
          TextButton(
            onClick = onBack,
            modifier = Modifier.heightIn(min = 44.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = PtlsColors.inverseText),
          ) { Text("返回") }
          Text(
            text = title,
            modifier = Modifier
              .weight(1f)
              .testTag("commerce_page_title"),
            color = PtlsColors.inverseText,
            style = MaterialTheme.typography.titleMedium,
          )
          actions()
        },
      )
    },
    bottomBar = bottomBar,
    containerColor = PtlsColors.pageBackground,
  ) { padding ->
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .consumeWindowInsets(padding)
        .imePadding()
        .testTag("commerce_page"),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      content = content,
    )
  }
}
