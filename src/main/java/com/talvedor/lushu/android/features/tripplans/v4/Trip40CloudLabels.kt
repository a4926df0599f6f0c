/*
 * Holds fixed Chinese captions for the cloud trip-plan creation screens, each one a composable
 * lambda that emits a single Text. Values typed RowScope.() -> Unit match the content slot of
 * Material3 buttons, while the plain () -> Unit values match slots such as dialog titles and
 * bodies. Each lambda is built once when the object initializes and is shared by every caller, so
 * the same instance is reused across recompositions.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object Trip40CloudLabels {
  /**
   * Text gets only a string, so its font and color come from LocalTextStyle and the content color
   * that the enclosing button or dialog provides.
   */
  internal val backLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "返回",
      )
    }

  internal val reloadLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "重新读取",
      )
    }

  internal val continueCreatedPlanLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "继续编辑已创建计划",
      )
    }

  internal val backKeepingAllLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "返回，保留完整内容",
      )
    }

  internal val backKeepingUncreatedLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "返回，保留未创建内容",
      )
    }

  internal val recreateAfterReviewLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "确认后重新创建",
      )
    }

  internal val discardCreationLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "放弃这次创建，重新选择",
      )
    }

  internal val confirmDiscardLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "确认放弃并重新选择",
      )
    }

  internal val keepCreationLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "继续保留",
      )
    }

  internal val discardCreationTitle: @Composable () -> Unit =
    @Composable
    {
      Text(
        "放弃这份尚未提交的创建内容？",
      )
    }

  internal val discardCreationText: @Composable () -> Unit =
    @Composable
    {
      // This body says that discarding leaves existing cloud trips in place and that a fresh
      // selection and preview is needed afterwards, so the wording should match what the discard
      // action actually does.
      Text(
        "不会删除云端已有行程。放弃后需要重新选择并预览；这份创建安排将不再保留。",
      )
    }

  internal val confirmRecreateLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "确认以上内容并重新创建",
      )
    }

  internal val keepReviewingLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "继续确认",
      )
    }

  internal val recreateTitle: @Composable () -> Unit =
    @Composable
    {
      Text(
        "确认重新提交以上创建内容？",
      )
    }

  internal val recreateText: @Composable () -> Unit =
    @Composable
    {
      // This body says that recreating uses a new request identifier and keeps the original
      // content until creation is confirmed and the details are read back. This differs from
      // retryOriginalCreateLabel below, which names the original request.
      Text(
        "本次会使用新的请求标识。原内容保留到确认创建并读回详情；若官方内容已更新，需要重新预览。",
      )
    }

  internal val retryOriginalCreateLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "确认并重试原创建请求",
      )
    }

  internal val reloadPreviewLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "重新读取官方预览",
      )
    }

  /**
   * Same label as backLabel but a separate instance, so editing one leaves the other
   * unchanged.
   */
  internal val dialogBackLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "返回",
      )
    }

  internal val backToNewLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "返回新建",
      )
    }

  internal val pickOfficialRouteTitle: @Composable () -> Unit =
    @Composable
    {
      Text(
        "挑一条官方线路",
      )
    }

  internal val moreRoutesLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "更多官方线路",
      )
    }

  internal val reloadRoutesLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "重新加载",
      )
    }

  internal val openLastCreatedLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(
        "打开刚创建的行程",
      )
    }

  internal val viewLocalDraftLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
      // Unlike the other labels, this one points to a draft kept on the device rather than in the
      // account.
      Text(
        "查看未保存到账号的本机草稿",
      )
    }
}
