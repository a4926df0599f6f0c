/*
 * Shows a confirmation bottom sheet made of two floating cards. The first card holds a centered
 * title, body text and a single action row, and a separate cancel card sits below it. The Material
 * sheet is made transparent and handle-less, so only these cards are visible. Tapping the action
 * calls onAction, while tapping cancel, swiping down or tapping outside all call onDismiss.
 * Optional tags let UI tests find the two rows.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun PtlsActionSheet(
    title: String,
    body: AnnotatedString,
    actionLabel: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
    actionTestTag: String? = null,
    cancelTestTag: String? = null,
) {
    // Skipping the partial state makes the sheet open straight to full height, so the short
    // content is never shown half-expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Transparent container, zero tonal elevation and no drag handle leave the sheet's own surface
    // invisible, so the inner columns draw the visible cards.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        contentColor = PtlsColors.bodyText,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // Navigation bar padding keeps the cancel row above the system bars, and the 10dp sides
        // inset both cards from the screen edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 14.dp),
        ) {
            // Shadow comes before clip, so the 18dp shadow is drawn outside the rounded corners
            // instead of being cut off.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(18.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(PtlsColors.raisedSurface),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 13.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = title,
                        color = PtlsColors.bodyText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = body,
                        modifier = Modifier.padding(top = 5.dp),
                        color = PtlsColors.secondaryText,
                        fontSize = 12.sp,
                        lineHeight = 19.8.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Hairline divider between the text block and the action row, drawn in a fixed
                // translucent colour rather than a theme colour.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color(0x141A2D28)),
                )

                // Clickable is placed before the later vertical padding, so the whole 14dp-padded
                // row responds to taps, not only the text. The row calls onAction alone, and
                // nothing here hides the sheet afterwards.
                var actionModifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onAction)
                // The tag is added only when given, so untagged callers add nothing to the
                // semantics tree.
                if (actionTestTag != null) {
                    actionModifier = actionModifier.testTag(actionTestTag)
                }
                Text(
                    text = actionLabel,
                    modifier = actionModifier.padding(vertical = 14.dp),
                    color = PtlsColors.errInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
            }

            // This value colours the cancel label's text, and in the light theme it is a fixed
            // constant rather than a theme colour.
            val cancelContainer = if (PtlsColors.isDarkTheme) {
                PtlsColors.brandGreenPale
            } else {
                Color(0xFF244039)
            }
            // The 9dp top padding comes before the background, so it forms a transparent gap
            // between the two cards instead of becoming part of the cancel card.
            var cancelModifier = Modifier
                .padding(top = 9.dp)
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(PtlsColors.raisedSurface)
                .clickable(onClick = onDismiss)
            if (cancelTestTag != null) {
                cancelModifier = cancelModifier.testTag(cancelTestTag)
            }
            // The cancel label is fixed text. Tapping it calls onDismiss, the same callback the
            // sheet uses for swipes and outside taps.
            Text(
                text = "取消",
                modifier = cancelModifier.padding(vertical = 14.dp),
                color = cancelContainer,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
