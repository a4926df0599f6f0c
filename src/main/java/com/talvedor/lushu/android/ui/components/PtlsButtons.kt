/*
 * Builds the app's button family in Compose. Five public variants (primary, brand pill,
 * conversion, compact conversion and secondary) differ only in shape, height, gradient and text
 * color. Each of them forwards to the private PtlsButtonSurface, which dims, optionally shadows,
 * fills, makes clickable and pads a box, then centres a label with an optional 16 dp icon.
 * PtlsGhostButton instead draws its own outlined box, picks its content color from the theme and
 * allows a second label line at large font scales. No state is shared between buttons; each keeps
 * only its own remembered interaction source.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import com.talvedor.lushu.android.ui.theme.PtlsSizes
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

/**
 * Green gradient, elevated, small-corner button at the standard primary height; the height is
 * appended after the caller's modifier, so a height the caller already set comes first in the
 * chain and constrains this one.
 */
@Composable
fun PtlsPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: PtlsFinalIcon? = null,
) {
    PtlsButtonSurface(
        text = text,
        onClick = onClick,
        enabled = enabled,
        shape = PtlsShapes.small,
        modifier = modifier.height(PtlsSizes.primaryButtonHeight),
        brush = Brush.linearGradient(
            colors = listOf(
                PtlsColors.brandGreenLight,
                PtlsColors.brandMountain,
            ),
        ),
        color = PtlsColors.inverseText,
        icon = icon,
    )
}

/**
 * Same green gradient and small shape as the primary button, but the height is a parameter
 * defaulting to the conversion height, and iconAtEnd can move the icon after the label.
 */
@Composable
fun PtlsBrandPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: PtlsFinalIcon? = null,
    iconAtEnd: Boolean = false,
    height: Dp = PtlsSizes.conversionButtonHeight,
) {
    PtlsButtonSurface(
        text = text,
        onClick = onClick,
        enabled = enabled,
        shape = PtlsShapes.small,
        modifier = modifier.height(height),
        brush = Brush.linearGradient(
            colors = listOf(
                PtlsColors.brandGreenLight,
                PtlsColors.brandMountain,
            ),
        ),
        color = PtlsColors.inverseText,
        icon = icon,
        iconAtEnd = iconAtEnd,
    )
}

/**
 * Gold gradient pill; unlike the other variants it passes a label weight through, and it dims to
 * 0.4 instead of the surface's default 0.45 when disabled.
 */
@Composable
fun PtlsConversionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = PtlsSizes.conversionButtonHeight,
    icon: PtlsFinalIcon? = null,
    weight: FontWeight? = null,
) {
    PtlsButtonSurface(
        text = text,
        onClick = onClick,
        enabled = enabled,
        shape = PtlsShapes.pill,
        modifier = modifier.height(height),
        brush = Brush.linearGradient(
            colors = listOf(
                PtlsColors.brandGoldLight,
                PtlsColors.brandGoldEnd,
            ),
        ),
        color = PtlsColors.conversionText,
        icon = icon,
        weight = weight,
        disabledAlpha = 0.4f,
    )
}

/**
 * Fixed 34 dp gold pill with no icon, weight or height options; everything else, including the
 * shadow and the 0.45 disabled alpha, falls back to the surface defaults.
 */
@Composable
fun PtlsCompactConversionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    PtlsButtonSurface(
        text = text,
        onClick = onClick,
        enabled = enabled,
        shape = PtlsShapes.pill,
        modifier = modifier.height(34.dp),
        brush = Brush.linearGradient(
            colors = listOf(
                PtlsColors.brandGoldLight,
                PtlsColors.brandGoldEnd,
            ),
        ),
        color = PtlsColors.conversionText,
    )
}

/**
 * Repeating one color in the gradient gives a flat fill while still passing the Brush the surface
 * requires, and elevated = false drops the shadow.
 */
@Composable
fun PtlsSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: PtlsFinalIcon? = null,
) {
    PtlsButtonSurface(
        text = text,
        onClick = onClick,
        enabled = enabled,
        shape = PtlsShapes.small,
        modifier = modifier.height(PtlsSizes.primaryButtonHeight),
        brush = Brush.linearGradient(
            colors = listOf(
                PtlsColors.surfaceSoft,
                PtlsColors.surfaceSoft,
            ),
        ),
        color = PtlsColors.brandGreenInk,
        elevated = false,
        icon = icon,
    )
}

/**
 * Shared renderer whose modifier order decides the look; the content is either a bare label or a
 * Row with the icon on the side chosen by iconAtEnd.
 */
@Composable
private fun PtlsButtonSurface(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    shape: RoundedCornerShape,
    modifier: Modifier,
    brush: Brush,
    color: Color,
    elevated: Boolean = true,
    icon: PtlsFinalIcon? = null,
    iconAtEnd: Boolean = false,
    weight: FontWeight? = null,
    disabledAlpha: Float = 0.45f,
) {
    // Remembered so the same source survives recomposition; with indication = null below, presses
    // draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Padding comes after clickable, so taps on the horizontal padding still count, and a disabled
    // button stays laid out but ignores clicks.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else disabledAlpha)
            .then(
                if (elevated) {
                    // Added before background so the shadow is drawn beneath the filled shape and
                    // follows the same corners.
                    Modifier.shadow(
                        elevation = PtlsElevation.cta,
                        shape = shape,
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged when no shadow is wanted.
                    Modifier
                },
            )
            .background(brush, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = PtlsSpacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        // Without an icon the label is placed alone, so no Row spacing is added.
        if (icon != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only one of the two icon slots is drawn: before the label when iconAtEnd is
                // false, after it when true, with 6 dp between the items.
                if (!iconAtEnd) {
                    PtlsFinalIcon(
                        icon = icon,
                        modifier = Modifier.size(16.dp),
                        tint = color,
                    )
                }
                // A null weight leaves the weight from bodyLarge in place.
                Text(
                    text = text,
                    color = color,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = weight,
                )
                if (iconAtEnd) {
                    PtlsFinalIcon(
                        icon = icon,
                        modifier = Modifier.size(16.dp),
                        tint = color,
                    )
                }
            }
        } else {
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = weight,
            )
        }
    }
}

/**
 * Outlined button built apart from the surface: no fill or shadow, a 1.5 dp border in the content
 * color at 22% alpha, and a fixed 0.45 disabled alpha.
 */
@Composable
fun PtlsGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: PtlsFinalIcon? = null,
    height: Dp = PtlsSizes.primaryButtonHeight,
    fontSize: TextUnit = TextUnit.Unspecified,
    horizontalPadding: Dp = PtlsSpacing.xl,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Pale green when isDarkTheme reports dark and standard green otherwise; the same color is
    // used for the border, the icon and the text.
    val contentColor = if (PtlsColors.isDarkTheme()) {
        PtlsColors.brandGreenPale
    } else {
        PtlsColors.brandGreen
    }
    // Large text settings allow wrapping: a fontScale of 1.3 gives two lines, while 1.0 or 1.15
    // keeps the label to one.
    val adaptiveMaxLines = if (LocalDensity.current.fontScale >= 1.2f) 2 else 1
    // Unspecified keeps bodyLarge's size; any set size replaces it through a copy of the style.
    val labelStyle = MaterialTheme.typography.bodyLarge.let { style ->
        if (fontSize != TextUnit.Unspecified) style.copy(fontSize = fontSize) else style
    }
    Box(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.45f)
            .border(1.5.dp, contentColor.copy(alpha = 0.22f), PtlsShapes.small)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the surface, this variant always puts the icon before the label, and both text
        // branches centre their lines.
        if (icon != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                PtlsFinalIcon(
                    icon = icon,
                    modifier = Modifier.size(16.dp),
                    tint = contentColor,
                )
                Text(
                    text = text,
                    color = contentColor,
                    style = labelStyle,
                    maxLines = adaptiveMaxLines,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Text(
                text = text,
                color = contentColor,
                style = labelStyle,
                maxLines = adaptiveMaxLines,
                textAlign = TextAlign.Center,
            )
        }
    }
}
