/*
 * Composables for an authentication screen: a gradient hero banner with layered wave shapes, a
 * single-line text input, a code-request button, a full-width login button, and a consent row with
 * two links. None of them keeps its own value state. Text, checked and enabled values arrive as
 * parameters and changes go out through callbacks, so the caller must hold the state and pass
 * updated values back. The hero picks a compact or full layout from the screen height. Both
 * buttons turn off the press indication and show the disabled state only as lowered alpha.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Compared against the screen height in dp. Heights strictly below this value select the compact
 * hero.
 */
private const val CompactHeroHeightThresholdDp = 480

/**
 * Banner with a vertical gradient. On a 460dp-high screen it is compact: 96dp tall, 20sp title, no
 * subtitle and no waves. On an 800dp-high screen it is 340dp tall with the subtitle and the wave
 * canvas.
 */
@Composable
fun PtlsAuthHero(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    // Read from the composition's current configuration, so a configuration change such as
    // rotation recomposes and can switch modes. For example, a phone whose height drops to about
    // 411dp in landscape becomes compact.
    val compactHero = configuration.screenHeightDp < CompactHeroHeightThresholdDp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (compactHero) 96.dp else 340.dp)
            .clipToBounds()
            .background(
                Brush.verticalGradient(
                    0f to Color(0xFF14211D),
                    0.55f to Color(0xFF1B2D28),
                    1f to Color(0xFF244039)
                )
            )
    ) {
        // The top padding also shrinks in compact mode, so the title fits inside the 96dp banner.
        Column(
            modifier = Modifier.padding(
                start = 20.dp,
                top = if (compactHero) 20.dp else 64.dp
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style = TextStyle(
                    color = Color(0xFFFFFDF8),
                    fontSize = if (compactHero) 20.sp else 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.04.sp
                )
            )
            // The subtitle is dropped in compact mode, leaving only the title.
            if (!compactHero) {
                Text(
                    text = subtitle,
                    style = TextStyle(
                        color = Color(0xFF7FAEA0),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
        // Drawn after the text column, so it paints over it where they overlap. In the 340dp
        // banner the waves take only the bottom 150dp, below where the title and subtitle normally
        // sit.
        if (!compactHero) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .align(Alignment.BottomCenter)
            ) {
                // Wave outlines are authored in a 390x150 space and scaled to the canvas.
                val sx = size.width / 390f
                // The x and y scales are independent, so the waves stretch unevenly when the
                // canvas aspect is not 390:150. For a 1080px by 412.5px canvas, sx is about 2.77
                // and sy is 2.75.
                val sy = size.height / 150f
                // Local helpers that capture sx and sy, so every outline point below is written in
                // the 390x150 space.
                fun Path.moveScaled(x: Float, y: Float) = moveTo(x * sx, y * sy)
                fun Path.lineScaled(x: Float, y: Float) = lineTo(x * sx, y * sy)

                // Three filled layers are painted back to front. Each later layer has lower
                // ridges, so the earlier, taller ridges stay visible above it.
                drawPath(
                    path = Path().apply {
                        // Each outline traces the ridge from left to right, then goes down to the
                        // bottom-right corner and back along the bottom edge before closing.
                        moveScaled(0f, 120f)
                        lineScaled(60f, 70f)
                        lineScaled(110f, 100f)
                        lineScaled(170f, 45f)
                        lineScaled(230f, 95f)
                        lineScaled(300f, 55f)
                        lineScaled(360f, 92f)
                        lineScaled(390f, 78f)
                        lineScaled(390f, 150f)
                        lineScaled(0f, 150f)
                        close()
                    },
                    color = Color(0xFF1B2D28),
                )
                drawPath(
                    path = Path().apply {
                        moveScaled(0f, 140f)
                        lineScaled(70f, 100f)
                        lineScaled(130f, 128f)
                        lineScaled(200f, 88f)
                        lineScaled(270f, 122f)
                        lineScaled(330f, 96f)
                        lineScaled(390f, 124f)
                        lineScaled(390f, 150f)
                        lineScaled(0f, 150f)
                        close()
                    },
                    color = Color(0xFF244039),
                )
                // This thin bottom layer ends at (390,150). close() runs back along the bottom
                // edge to the starting point (0,150), so no explicit bottom-left point is needed.
                drawPath(
                    path = Path().apply {
                        moveScaled(0f, 150f)
                        lineScaled(90f, 128f)
                        lineScaled(180f, 148f)
                        lineScaled(280f, 126f)
                        lineScaled(390f, 146f)
                        lineScaled(390f, 150f)
                        close()
                    },
                    color = Color(0xFF2D574F),
                )
            }
        }
    }
}

/**
 * A controlled single-line field. The shown text is always the value parameter, so if
 * onValueChange does not lead to a new value, typing seems to do nothing.
 */
@Composable
fun PtlsAuthInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    fontWeight: FontWeight = FontWeight.Normal,
    backgroundColor: Color = PtlsColors.raisedSurface,
    textColor: Color = PtlsColors.bodyText,
    placeholderColor: Color = PtlsColors.tertiaryText
) {
    val placeholderStyle = TextStyle(
        color = placeholderColor,
        fontSize = 16.sp
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .then(testTag?.let { tag -> Modifier.testTag(tag) } ?: Modifier)
            .fillMaxWidth()
            .height(52.dp)
            .shadow(elevation = PtlsElevation.soft, shape = PtlsShapes.medium, clip = false)
            .background(backgroundColor, PtlsShapes.medium)
            .padding(horizontal = 15.dp),
        textStyle = TextStyle(
            color = textColor,
            fontSize = 16.sp,
            fontWeight = fontWeight
        ),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(PtlsColors.brandGreen),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the value is empty. It sits in the same box as
                // the inner field, which draws on top of it, so the cursor appears over the
                // placeholder text.
                if (value.isEmpty()) {
                    Text(placeholder, style = placeholderStyle)
                }
                inner()
            }
        }
    )
}

/**
 * The width wraps the text plus 14dp padding on each side. The 52dp height matches the input, so
 * the two line up when placed in one row. When disabled, clicks are off and alpha drops to 0.7.
 */
@Composable
fun PtlsAuthCodeButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Remembered so the same interaction source survives recomposition. With indication set to
    // null, pressing shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.7f)
            .background(
                color = PtlsColors.brandGreen.copy(alpha = 0.08f),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = PtlsColors.brandGreen,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * Full-width pill with a gradient fill. When disabled, clicks are off and alpha drops to 0.45, a
 * stronger dimming than the code button's 0.7.
 */
@Composable
fun PtlsAuthLoginButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    // With no offsets given, the linear gradient runs from the top-left corner toward the
    // bottom-right.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .shadow(elevation = PtlsElevation.cta, shape = PtlsShapes.pill, clip = false)
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        Color(0xFF376E64),
                        Color(0xFF244039)
                    )
                ),
                shape = PtlsShapes.pill
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = PtlsColors.inverseText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * FlowRow wraps the links onto a new line when the width is too small. Items are centered with 7dp
 * gaps, and every item keeps a 44dp minimum height so it stays easy to tap.
 */
@Composable
fun PtlsAuthAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)
    ) {
        // The whole box-plus-label row is a single toggle with checkbox semantics. Tapping it
        // calls onCheckedChange with the opposite of checked, and the caller must store that value
        // for the box to change.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = onCheckedChange
                )
                .testTag("auth_agreement_consent"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A hand-drawn 15dp checkbox. When checked it is filled and bordered in brand green.
            // When unchecked it is transparent with a faint border.
            Box(
                modifier = Modifier
                    .size(15.dp)
                    .background(
                        color = if (checked) PtlsColors.brandGreen else Color.Transparent,
                        shape = RoundedCornerShape(4.dp)
                    )
                    .border(
                        width = 1.5.dp,
                        color = if (checked) PtlsColors.brandGreen else PtlsColors.bodyText.copy(alpha = 0.28f),
                        shape = RoundedCornerShape(4.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (checked) {
                    // The check icon has no description, because the toggleable row already
                    // reports the checked state to accessibility services.
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = PtlsColors.inverseText
                    )
                }
            }
            Spacer(modifier = Modifier.width(7.dp))
            Text(
                text = "我已阅读并同意",
                style = TextStyle(color = PtlsColors.tertiaryText, fontSize = 12.sp)
            )
        }

        // The links sit outside the toggleable Row, so tapping them opens the matching document
        // without changing consent.
        AgreementLink("《用户服务协议》", onUserAgreement)
        AgreementLink("《隐私政策》", onPrivacyPolicy)
    }
}

/**
 * A tappable text link with a 44dp minimum height. It uses the default clickable, so unlike the
 * two buttons it shows the standard press indication.
 */
@Composable
fun AgreementLink(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = PtlsColors.brandGreen,
                fontSize = 12.sp
            )
        )
    }
}
