/*
 * Holds the fixed text and icon slots that the benefit screens pass into other composables, each
 * as a composable lambda stored in an object property. The receiver type of each lambda decides
 * where it fits: RowScope lambdas match Material3 button content, LazyItemScope lambdas go inside
 * a lazy list's item block, ColumnScope lambdas go into column content, and receiver-less ones fit
 * slots such as titles or icon buttons. Since the lambdas live in object properties, each is
 * created once, and every screen that uses a slot shares that same instance.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

object BenefitScreensSlots {
    /**
     * Unstyled labels like this one take their colour and text style from the enclosing component,
     * so inside a Material3 button they follow that button's content colour and typography.
     */
    internal val quantityMinusLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u2212")
    }

    internal val quantityPlusLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\uff0b")
    }

    internal val backLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u8fd4\u56de")
    }

    internal val confirmCancelLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u786e\u8ba4\u53d6\u6d88")
    }

    internal val keepOrderLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u4fdd\u7559\u8ba2\u5355")
    }

    /**
     * The text matches editPurchaseInfoLabel, but this lambda has no receiver, so it fits
     * title-style slots rather than button content.
     */
    internal val editPurchaseInfoTitle: @Composable() (() -> Unit) = @Composable {
        Text(text = "\u4fee\u6539\u8d2d\u4e70\u4fe1\u606f")
    }

    internal val reselectAfterCancelNote: @Composable() (() -> Unit) = @Composable {
        Text(
            text = "\u53d6\u6d88\u539f\u8ba2\u5355\u6210\u529f\u540e\uff0c\u91cd\u65b0\u9009\u62e9\u89c4\u683c\u3001\u6570\u91cf\u548c\u8d44\u6599\u3002"
        )
    }

    internal val myBenefitsTitle: @Composable() (() -> Unit) = @Composable {
        Text(text = "\u6211\u7684\u798f\u5229")
    }

    internal val routesTabText: @Composable() (() -> Unit) = @Composable {
        Text(text = "\u7ebf\u8def")
    }

    internal val benefitsTabText: @Composable() (() -> Unit) = @Composable {
        Text(text = "\u798f\u5229")
    }

    internal val refreshLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u5237\u65b0")
    }

    /**
     * fillMaxWidth is needed for TextAlign.Center to show: without it the Text wraps its content
     * and there is no extra width to centre within. The test tag lets UI tests find the title by
     * tag.
     */
    internal val catalogTitle: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "\u8def\u4e66\u798f\u5229",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .testTag("benefit_catalog_title"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * titleMedium is read from MaterialTheme when this composes, so the header follows whatever
     * theme wraps the list.
     */
    internal val memberFreeBenefitsHeader: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(text = "\u4f1a\u5458\u514d\u8d39\u798f\u5229", style = MaterialTheme.typography.titleMedium)
    }

    internal val retryDisplayBenefitsLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u91cd\u8bd5\u5c55\u793a\u798f\u5229")
    }

    internal val paidGoodsHeader: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(text = "\u4ed8\u8d39\u597d\u7269", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * recordsLoadMoreLabel holds the same text as a separate property, so editing this one leaves
     * the records screen's label unchanged.
     */
    internal val catalogLoadMoreLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "\u52a0\u8f7d\u66f4\u591a")
    }

    /**
     * Full width plus 8dp padding gives the footer its own row at the end of the list. The colour
     * is set here, so it does not inherit the list's content colour.
     */
    internal val noMoreFooter: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "\u6ca1\u6709\u66f4\u591a\u4e86",
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            color = PtlsColors.tertiaryText,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The three detail-image notes are plain list items with no modifier, so their spacing comes
     * from the surrounding list.
     */
    internal val detailImagesPartlyMissingNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text("\u8be6\u60c5\u56fe\u6709\u4e00\u90e8\u5206\u672a\u663e\u793a\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u65b0\u6253\u5f00")
    }

    internal val detailImagesLoadingNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text("\u6b63\u5728\u52a0\u8f7d\u56fe\u6587\u8be6\u60c5\u2026")
    }

    internal val detailImagesNotLoadedNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text("\u8be6\u60c5\u56fe\u6682\u672a\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u6253\u5f00")
    }

    internal val claimedBenefitsStayNote: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u5df2\u9886\u53d6\u7684\u798f\u5229\u4ecd\u53ef\u5728\u6211\u7684\u798f\u5229\u67e5\u770b")
    }

    /**
     * Fixed at 20dp with an explicit tint, so the icon ignores the content colour that an
     * enclosing icon button would supply.
     */
    internal val closeIcon: @Composable() (() -> Unit) = @Composable {
        PtlsFinalIcon(
            icon = PtlsFinalIcon.Close,
            modifier = Modifier.size(20.dp),
            tint = PtlsColors.bodyText
        )
    }

    /**
     * Like paymentNotDoneNote below, this is a bare Text list item with no styling of its own.
     */
    internal val orderStatusPendingNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text("\u8ba2\u5355\u72b6\u6001\u5f85\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u6216\u8054\u7cfb\u5ba2\u670d\uff0c\u52ff\u91cd\u590d\u652f\u4ed8")
    }

    internal val paymentNotDoneNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text("\u8fd8\u6ca1\u6709\u652f\u4ed8\u6210\u529f\u3002\u8ba2\u5355\u5df2\u4fdd\u7559\uff0c\u53ef\u7ee7\u7eed\u652f\u4ed8\u3002")
    }

    internal val editPurchaseInfoLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u4fee\u6539\u8d2d\u4e70\u4fe1\u606f")
    }

    internal val reselectAndConfirmLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u91cd\u65b0\u9009\u62e9\u5e76\u786e\u8ba4")
    }

    internal val viewOrderLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u67e5\u770b\u8ba2\u5355")
    }

    /**
     * SpaceBetween pushes the label to the start edge and the icon-and-text group to the end edge.
     * Top alignment lines up the tops of both sides, even though the 20dp icon is taller than the
     * 14sp text.
     */
    internal val paymentMethodRow: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("\u652f\u4ed8\u65b9\u5f0f", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // spacedBy(6dp) puts a fixed gap between the icon and its text, so they stay together
            // at the end edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Wechat,
                    modifier = Modifier.size(20.dp),
                    tint = PtlsColors.brandGreen
                )
                Text("\u5fae\u4fe1\u652f\u4ed8", fontSize = 14.sp)
            }
        }
    }

    /**
     * Passes the shared paymentMethodRow lambda as the panel's content, so the row layout is
     * written once and any change to it shows up here too.
     */
    internal val paymentMethodPanel: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        BenefitPanel(
            content = paymentMethodRow
        )
    }

    internal val detailsChangedNote: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u8d44\u6599\u6216\u4ef7\u683c\u6709\u53d8\u5316\uff0c\u5237\u65b0\u540e\u91cd\u65b0\u786e\u8ba4")
    }

    /**
     * claimCopyCouponCodeLabel has identical text but is a separate property, so the detail and
     * claim screens can change their labels independently.
     */
    internal val detailCopyCouponCodeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u590d\u5236\u5238\u7801")
    }

    internal val closeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u5173\u95ed")
    }

    internal val recordsLoadMoreLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u52a0\u8f7d\u66f4\u591a")
    }

    /**
     * The trailing character after the space is part of the same string, so it inherits the
     * button's text style along with the rest of the label.
     */
    internal val earlierOrdersAndClaimsLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u66f4\u65e9\u7684\u798f\u5229\u8ba2\u5355\u548c\u7533\u8bf7 \u203a")
    }

    internal val claimCopyCouponCodeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u590d\u5236\u5238\u7801")
    }

    /**
     * Sets its own colour and 12sp size, overriding the inherited list text style so the note
     * reads as secondary.
     */
    internal val reapplyNote: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "\u91cd\u65b0\u7533\u8bf7\u5c06\u6309\u5f53\u524d\u5546\u54c1\u8d44\u6599\u548c\u9886\u53d6\u6761\u4ef6\u786e\u8ba4",
            color = PtlsColors.secondaryText,
            fontSize = 12.sp
        )
    }

    internal val confirmLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u786e\u8ba4")
    }

    /**
     * backLabel, reapplyBackLabel and orderBackLabel hold the same text. Each screen has its own
     * property, so changing one leaves the others as they are.
     */
    internal val reapplyBackLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u8fd4\u56de")
    }

    internal val orderBackLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u8fd4\u56de")
    }

    internal val requestAfterSaleLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u7533\u8bf7\u552e\u540e")
    }

    internal val copyActivationCodeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u590d\u5236\u6fc0\u6d3b\u7801")
    }

    internal val copyTrackingNumberLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u590d\u5236\u7269\u6d41\u5355\u53f7")
    }

    internal val editThisOrderLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u4fee\u6539\u8fd9\u5355")
    }

    internal val backToOrderLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u8fd4\u56de\u8ba2\u5355")
    }

    /**
     * The text is the same as the payment label inside paymentMethodRow, which does not reuse it.
     * The ColumnScope receiver means it fits column content, not a button.
     */
    internal val weChatPayLabel: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Text("\u5fae\u4fe1\u652f\u4ed8")
    }

    internal val continueBrowsingLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("\u7ee7\u7eed\u901b\u798f\u5229")
    }

    /**
     * Sets bold 14sp explicitly, matching the heading inside paymentMethodRow rather than the
     * titleMedium style used by the other list headers.
     */
    internal val otherBenefitsHeader: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "\u5176\u4ed6\u798f\u5229",
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp
        )
    }
}
