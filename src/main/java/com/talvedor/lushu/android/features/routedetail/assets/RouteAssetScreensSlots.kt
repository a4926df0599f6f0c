/*
 * Holds ready-made Compose slot contents (icons, row-scoped text labels, a staggered-grid loading
 * cell and a slider thumb) as lambdas in one object. Callers pass these values into composables'
 * slot parameters instead of writing inline lambdas. Because each is a val on an object, the same
 * lambda instance is handed over on every recomposition. No field holds state; each only draws
 * fixed text, icons or shapes.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

public object RouteAssetScreensSlots {
  internal val photoWallBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      tint = PtlsColors.inverseText,
    )
  }

  /**
   * Tinted with fixed Color.White, unlike the back icons, which use PtlsColors.inverseText.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "关闭",
      tint = Color.White,
    )
  }

  /**
   * The 12.sp size is shared only with previousPageLabel, so the pair of paging labels render
   * smaller than the other labels.
   */
  internal val nextPageLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "下一页",
      fontSize = 12.sp,
    )
  }

  internal val photoWallRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
    )
  }

  internal val photoWallBackLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "返回",
    )
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
    )
  }

  /**
   * The fixed 80.dp height gives the placeholder cell a definite size in the staggered grid before
   * real content is known.
   */
  internal val loadingCell: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    LoadingBox(modifier = Modifier.height(80.dp))
  }

  internal val conflictCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
    )
  }

  internal val keepOtherDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "保留另一台设备的",
    )
  }

  /**
   * This is the only text label here given a color, PtlsColors.error, which sets it apart from the
   * cancel and keep choices.
   */
  internal val overwriteWithThisDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "用这台设备的覆盖",
      color = PtlsColors.error,
    )
  }

  internal val previousPageLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "上一页",
      fontSize = 12.sp,
    )
  }

  /**
   * Draws nothing, for slots that require an icon composable but should stay visually empty.
   */
  internal val emptyIcon: @Composable () -> Unit = {}

  internal val mapBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      tint = PtlsColors.inverseText,
    )
  }

  // Slider thumb: white circle with a dark green border.
  @OptIn(ExperimentalMaterial3Api::class)
  internal val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(
      modifier = Modifier
        .size(15.dp)
        .background(Color.White, CircleShape)
        .border(2.dp, Color(0xFF2D574F), CircleShape),
    )
  }
}
