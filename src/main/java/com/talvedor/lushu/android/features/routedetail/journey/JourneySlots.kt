/*
 * Holds fixed composable lambdas as object fields, created once, so the journey day detail screen
 * and the image viewer can pass the same icon, spinner, label and list-item content into slots.
 * Each lambda draws only constant text or an icon styled from PtlsColors. Its receiver type (none,
 * RowScope or LazyItemScope) limits which slot it can fill.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Shared composable lambdas of the journey day detail screen
internal object JourneyDayDetailSlots {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and the content description is the
   * label read out by accessibility services.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint =
        PtlsColors.inverseText)
  }

  internal val loadingSpinner: @Composable () -> Unit = {
    CircularProgressIndicator(color = PtlsColors.brandGreen)
  }

  /**
   * The RowScope receiver lets this fill row-content slots, such as the one Material buttons take.
   */
  internal val reloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
  }

  /**
   * The LazyItemScope receiver means it can only be used as a lazy list item's content.
   */
  internal val highlightsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "游玩亮点", modifier = Modifier.padding(start = 2.dp, top = 2.dp), color =
        PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
  }

  /**
   * The background is applied before the padding, so the 20dp inset falls inside the rounded
   * tinted card, which spans the full width.
   */
  internal val introMissingNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "这一天的图文介绍还没准备好", modifier = Modifier.fillMaxWidth().background(shape =
        RoundedCornerShape(12.dp), color = PtlsColors.secondaryBackground).padding(20.dp), color
        = PtlsColors.secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center)
  }
}

// Shared composable lambdas of the journey image viewer
internal object JourneyImageViewerSlots {
  /**
   * Drawn in plain white rather than a PtlsColors value.
   */
  internal val closeImageIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭大图", tint = Color.White)
  }
}
