/*
 * Shows a WeChat share chooser whenever share content is emitted elsewhere in the app.
 * WeChatShareHost collects ShareContent from ShareCenter.flow() into a local pending state, and
 * the bottom sheet stays up while that state is non-null. Picking friends or timeline clears
 * pending first, then calls WeChatShareService.share with the matching scene inside a coroutine.
 * Dismissing the sheet or tapping cancel only clears pending. The host has to be in composition
 * for emissions to be collected, and a new emission while the sheet is open replaces the pending
 * content.
 */
package com.talvedor.lushu.android.features.share

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.launch

@Composable
fun WeChatShareHost() {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Content waiting for the user to pick a destination; null means no sheet is shown.
  var pending by remember { mutableStateOf<ShareContent?>(null) }

  // Keyed on Unit, so collection starts once when the host enters composition and is cancelled
  // when it leaves.
  LaunchedEffect(Unit) {
    ShareCenter.flow().collect { content ->
      pending = content
    }
  }

  // The content passed to share is the value captured in this composition, so clearing pending in
  // the click handler does not affect what gets shared.
  pending?.let { content ->
    WeChatShareActionSheet(
      onSessionClick = {
        pending = null
        scope.launch {
          // Pending was cleared just before this, so the sheet closes before the share call
          // begins. The coroutine comes from rememberCoroutineScope and is cancelled if the host
          // leaves composition.
          WeChatShareService.share(
            context = context,
            content = content,
            scene = WeChatShareScene.Session
          )
        }
      },
      onTimelineClick = {
        pending = null
        scope.launch {
          WeChatShareService.share(
            context = context,
            content = content,
            scene = WeChatShareScene.Timeline
          )
        }
      },
      onDismiss = { pending = null }
    )
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WeChatShareActionSheet(
  onSessionClick: () -> Unit,
  onTimelineClick: () -> Unit,
  onDismiss: () -> Unit
) {
  // A transparent container with zero tonal elevation and no drag handle means only the inner
  // cards draw visible surfaces. Skipping the partially expanded state opens the sheet fully.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = Color.Transparent,
    contentColor = PtlsColors.bodyText,
    tonalElevation = 0.dp,
    dragHandle = null
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(start = 10.dp, end = 10.dp, bottom = 14.dp)
    ) {
      // The shadow is applied before the clip so it can draw outside the rounded card.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .shadow(18.dp, RoundedCornerShape(16.dp))
          .clip(RoundedCornerShape(16.dp))
          .background(PtlsColors.raisedSurface)
      ) {
        Text(
          text = "分享到",
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
          color = PtlsColors.bodyText,
          fontSize = 15.sp,
          fontWeight = FontWeight.ExtraBold,
          textAlign = TextAlign.Center
        )
        // A hairline divider separating the title from the first option.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Color(0x141A2D28))
        )
        ShareOptionRow(
          text = "微信好友",
          onClick = onSessionClick,
          testTag = "wechat_share_session"
        )
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Color(0x141A2D28))
        )
        ShareOptionRow(
          text = "朋友圈",
          onClick = onTimelineClick,
          testTag = "wechat_share_timeline"
        )
      }

      // The top padding comes before the background, so the gap sits outside the cancel card. The
      // vertical padding comes after clickable, so the whole 14dp band responds to taps.
      Text(
        text = "取消",
        modifier = Modifier
          .padding(top = 9.dp)
          .fillMaxWidth()
          .shadow(12.dp, RoundedCornerShape(8.dp))
          .clip(RoundedCornerShape(8.dp))
          .background(PtlsColors.raisedSurface)
          .clickable(onClick = onDismiss)
          .padding(vertical = 14.dp),
        color = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else Color(0xFF244039),
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
      )
    }
  }
}

@Composable
private fun ShareOptionRow(
  text: String,
  onClick: () -> Unit,
  testTag: String
) {
  // The tag sits on the clickable node so UI tests can click each option by tag. Padding after
  // clickable widens the touch target.
  Text(
    text = text,
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .testTag(testTag)
      .padding(vertical = 14.dp),
    color = PtlsColors.bodyText,
    fontSize = 15.sp,
    fontWeight = FontWeight.ExtraBold,
    textAlign = TextAlign.Center
  )
}
