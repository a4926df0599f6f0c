/*
 * Supplies the help screen's section pieces as lazy-list item slots: a guides header with a label
 * and a pill tag, a FAQ header, and a note for an empty FAQ list. Each is a composable lambda on
 * LazyItemScope, so a caller can pass it directly as an item body. Every text color is read from
 * PtlsColors at composition time.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:max-line-length", "ktlint:standard:class-naming")
object HelpScreenSlots {
  /**
   * Lays out the section label and the pill tag in one full-width row, centered vertically, with
   * 8dp between them and 8dp above.
   */
  internal val guidesHeader: @Composable LazyItemScope.() -> Unit = { ->
          Row(
              modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
          ) {
              // Same bold, 0.4.sp-spaced bodySmall as the header in faqHeader; change both
              // together so section labels keep matching.
              val style: TextStyle = MaterialTheme.typography.bodySmall.copy(
                  fontWeight = FontWeight.Bold,
                  letterSpacing = 0.4.sp,
              )
              Text(
                  text = "新手引导",
                  color = PtlsColors.tertiaryText,
                  style = style,
              )
              // The pill has a 10% alpha fill with fully rounded ends. Its text switches to the
              // pale brand green when PtlsColors reports a dark theme. Padding comes after
              // background, so the fill also covers the padded area.
              Text(
                  text = "再看一遍",
                  modifier =
                      Modifier
                          .background(
                              Color(0xFF2F7266).copy(alpha = 0.1f),
                              RoundedCornerShape(percent = 50),
                          )
                          .padding(horizontal = 8.dp, vertical = 2.dp),
                  color = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen,
                  fontSize = 11.sp,
                  fontWeight = FontWeight.Bold,
              )
          }
      }

  /**
   * Section header; its style copy must stay in step with the one in guidesHeader.
   */
  internal val faqHeader: @Composable LazyItemScope.() -> Unit = { ->
          Text(
              text = "常见问题",
              modifier = Modifier.padding(top = 8.dp),
              color = PtlsColors.tertiaryText,
              style = MaterialTheme.typography.bodySmall.copy(
                  fontWeight = FontWeight.Bold,
                  letterSpacing = 0.4.sp,
              ),
          )
      }

  /**
   * Uses secondaryText rather than the headers' tertiaryText, and adds no top padding of its own.
   */
  internal val faqEmptyNote: @Composable LazyItemScope.() -> Unit = { ->
          Text(
              text = "没有找到相关问题",
              color = PtlsColors.secondaryText,
          )
      }
}
