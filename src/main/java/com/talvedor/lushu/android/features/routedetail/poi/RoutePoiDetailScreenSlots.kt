/*
 * Supplies fixed Compose content lambdas for slots of a route point-of-interest detail view. They
 * are a back arrow icon, reload and publish-comment labels, previous and next labels, and a styled
 * notice row saying that comments appear only after review. As vals on an object, each lambda is
 * created once and shared by all callers.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

internal object RoutePoiDetailScreenSlots {
    /**
     * This lambda takes no receiver, so it suits a plain content slot. The string is the icon's
     * accessibility content description, not visible text.
     */
    val backIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }

    val reloadText: @Composable RowScope.() -> Unit =
        {
            Text("重新加载")
        }

    val publishCommentText: @Composable RowScope.() -> Unit =
        {
            Text("发布留言")
        }

    /**
     * The first padding sits outside the background and gives a 16dp side margin around the tinted
     * box. The padding after the background insets the content 9dp by 7dp inside the rounded 8dp
     * shape, so swapping the order would change where the tint is drawn.
     */
    val reviewNoticeItem: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 2.dp)
                        .background(
                            color = Color(0x175A7FA3),
                            shape = RoundedCornerShape(8.dp),
                        ).padding(horizontal = 9.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With Alignment.Top on the row, this marker stays level with the first line when
                // the message wraps.
                Text(
                    text = "i",
                    color = PtlsColors.infoInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // A lineHeight of 17.6sp is 1.6 times the 11sp font size, which spaces the wrapped
                // lines of the message more loosely.
                Text(
                    text = "留言需审核通过后才会显示，你刚发布的可能还在审核中。",
                    color = PtlsColors.secondaryText,
                    fontSize = 11.sp,
                    lineHeight = 17.6.sp,
                )
            }
        }

    val previousText: @Composable RowScope.() -> Unit =
        {
            Text("上一张")
        }

    val nextText: @Composable RowScope.() -> Unit =
        {
            Text("下一张")
        }
}
