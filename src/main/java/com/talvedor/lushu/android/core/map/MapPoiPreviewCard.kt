/*
 * Draws a compact card for one map annotation, placed at the top centre of the map area inside the
 * safe-area insets. It shows the title, shows the trimmed description only when it is not blank,
 * and ends with two buttons. The card keeps no state of its own: closing it and opening the detail
 * view are left to the caller through the onDismiss and onDetail callbacks.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/** POI 标记附近的轻量摘要卡片，展示标题和描述。 */
@Composable
internal fun MapPoiPreviewCard(
  annotation: MapAnnotation,
  insets: MapSafeAreaInsets,
  onDetail: () -> Unit,
  onDismiss: () -> Unit,
) {
  // The description is trimmed so that a whitespace-only value counts as empty and the description
  // line is skipped; for example, "  " trims to "" and no second Text is drawn.
  val description = annotation.description.trim()
  // The box fills the map and adds 12dp to the start, top and end insets. No bottom padding is
  // needed because the card is aligned to the top.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .padding(
        start = insets.start + 12.dp,
        top = insets.top + 12.dp,
        end = insets.end + 12.dp,
      ),
    contentAlignment = Alignment.TopCenter,
  ) {
    // widthIn(max = 320.dp) applied before fillMaxWidth lets the card fill narrow screens but stop
    // at 320dp on wide ones, where TopCenter keeps it centred.
    Surface(
      modifier = Modifier
        .widthIn(max = 320.dp)
        .fillMaxWidth(),
      color = PtlsColors.surfaceCard,
      shape = PtlsShapes.medium,
      shadowElevation = 6.dp,
    ) {
      Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
      ) {
        // The title and description are each capped at two lines with an ellipsis, which keeps the
        // card's height bounded however long the text is.
        Text(
          text = annotation.title,
          color = PtlsColors.bodyText,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        if (description.isNotEmpty()) {
          Text(
            text = description,
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
        // The buttons sit at the end of the row, in the order close then detail.
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.End,
        ) {
          TextButton(onClick = onDismiss) {
            Text(text = "关闭")
          }
          TextButton(onClick = onDetail) {
            Text(text = "详情")
          }
        }
      }
    }
  }
}
