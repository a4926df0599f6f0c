/*
 * Provides small stateless Compose building blocks for forms: a field label that can mark a field
 * as required, a styled text input with a placeholder, a right-aligned count display, a photo
 * thumbnail with a remove badge, and a dashed tile for adding photos. Each function keeps no state
 * of its own, so the caller owns the text, the counts and the photo list, and decides what the
 * remove and add callbacks do. Colors and elevation come from PtlsColors and PtlsElevation.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

@Composable
internal fun PtlsFieldLabel(
    text: String,
    required: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The asterisk goes in its own span, so only it takes the error color while the label text
    // keeps the secondaryText color set on Text below.
    val label = buildAnnotatedString {
        append(text)
        if (required) {
            withStyle(SpanStyle(color = PtlsColors.error)) {
                append(" *")
            }
        }
    }
    Text(
        text = label,
        modifier = modifier,
        color = PtlsColors.secondaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun PtlsFormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minHeight: Dp = Dp.Unspecified,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The shadow and the background use the same shape, so the shadow outline matches the rounded
    // fill.
    val shape = RoundedCornerShape(10.dp)
    // The field is controlled: it shows value and reports edits through onValueChange, so the text
    // changes only if the caller writes the new value back. Padding comes after background so the
    // fill also covers the padding. heightIn is added only when minHeight is given. When
    // singleLine is true, maxLines is forced to 1 and the maxLines argument is ignored.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, shape)
            .background(PtlsColors.raisedSurface, shape)
            .then(if (minHeight != Dp.Unspecified) Modifier.heightIn(min = minHeight) else Modifier)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        enabled = enabled,
        textStyle = TextStyle(color = PtlsColors.bodyText, fontSize = 13.sp),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        cursorBrush = SolidColor(PtlsColors.brandGreen),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder appears only while value is empty. It is drawn before inner() in
                // the same TopStart Box, so the real text and the cursor sit over it at the same
                // spot.
                if (value.isEmpty()) {
                    Text(placeholder, color = PtlsColors.tertiaryText, fontSize = 13.sp)
                }
                inner()
            }
        },
    )
}

@Composable
internal fun PtlsFieldCounter(
    current: Int,
    limit: Int,
    modifier: Modifier = Modifier,
) {
    // With current 37 and limit 200 this shows "37 / 200". The numbers are not clamped, so a count
    // over the limit is shown as it is.
    Text(
        text = "$current / $limit",
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        color = PtlsColors.tertiaryText,
        fontSize = 12.sp,
        textAlign = TextAlign.End,
    )
}

@Composable
internal fun PtlsPhotoThumb(
    model: Any?,
    contentDescription: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 66.dp,
) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        // The remember is keyed on contentDescription, so the semantics modifier is rebuilt only
        // when the description changes. Its label is a fixed prefix followed by the photo's own
        // description.
        val removeSemantics = remember(contentDescription) {
            Modifier.semantics {
                this.contentDescription = "移除$contentDescription"
            }
        }
        // This Box is a 44dp tap area in the top-end corner, much larger than the 18dp badge it
        // holds. With the default 66dp size it covers two thirds of the thumbnail's width and
        // height, on top of the image.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .then(removeSemantics)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The 5dp offset pushes the badge right and up past the thumbnail corner. offset does
            // not change layout, and only the image is clipped, so the badge can draw outside the
            // bounds.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 5.dp, y = (-5).dp)
                    .size(18.dp)
                    .background(PtlsColors.error, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(
                    PtlsFinalIcon.Close,
                    Modifier.size(10.dp),
                    Color.White,
                )
            }
        }
    }
}

@Composable
internal fun PtlsPhotoAddTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 66.dp,
    enabled: Boolean = true,
) {
    // Dashed rounded outline drawn inside the tile bounds
    val dashedBorder = remember<DrawScope.() -> Unit>(enabled) {
        {
            // The remember around this lambda is keyed on enabled, so the border is rebuilt when
            // that flag changes. A stroke is centered on its path, so the rect is moved in by half
            // a stroke and shrunk by a full stroke to keep it inside the tile. For example, a 3px
            // stroke gives a 1.5px inset and a width of w minus 3. The dashes are 4dp on and 3dp
            // off.
            val strokeWidth = 1.5.dp.toPx()
            // A disabled tile draws its border at half the alpha of an enabled one.
            val color = PtlsColors.brandGreen.copy(alpha = if (enabled) 0.3f else 0.15f)
            val inset = strokeWidth / 2
            drawRoundRect(
                color = color,
                topLeft = Offset(inset, inset),
                size = Size(this.size.width - strokeWidth, this.size.height - strokeWidth),
                cornerRadius = CornerRadius(10.dp.toPx()),
                style = Stroke(
                    width = strokeWidth,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                ),
            )
        }
    }
    // clip comes before clickable so the ripple stays within the rounded corners. When enabled is
    // false, clickable ignores taps.
    Column(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .drawBehind(dashedBorder)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and the text share one tint, which turns grey when the tile is disabled.
        val tint = if (enabled) PtlsColors.brandGreen else PtlsColors.tertiaryText
        PtlsFinalIcon(PtlsFinalIcon.Plus, Modifier.size(18.dp), tint)
        Text("添加", color = tint, fontSize = 12.sp)
    }
}
