package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Account row
// ---------------------------------------------------------------------------

@Composable
private fun ProfileAccountRow(
    label: String,
    symbol: PtlsSymbol,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileIconBox(
            icon = symbolIcon(symbol, PtlsColors.brandGreenPale),
            size = 32.dp,
            padding = 10.dp,
            iconSize = 18.dp,
        )
        // Weight 1f gives the label all leftover width, pushing the chevron to the trailing edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        PtlsFinalIcon(
            PtlsFinalIcon.Chevron,
            Modifier.size(14.dp),
            PtlsColors.tertiaryText,
        )
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

// Three-character labels get half-em letter spacing after the first two characters.
fun menuLabelSpacingSp(label: String, fontSizeSp: Float): List<Float> {
    // Worked example: at 14sp, halfEm is 7, so a three-character label gets [7, 7, 0]; the last
    // entry stays 0 so no gap trails the label.
    val halfEm = fontSizeSp * 0.5f
    // The result always has one entry per character, including an empty list for an empty label,
    // which lets callers index it by character position.
    return when (label.length) {
        3 -> listOf(halfEm, halfEm, 0f)
        else -> List(label.length) { 0f }
    }
}

private fun menuLabelAnnotated(label: String, fontSizeSp: Float): AnnotatedString {
    val spacing = menuLabelSpacingSp(label, fontSizeSp)
    return buildAnnotatedString {
        // Indexing spacing by character position is in bounds because the list length equals
        // label.length.
        label.forEachIndexed { index, char ->
            if (spacing[index] > 0f) {
                // Only characters with positive spacing get a style span; the rest are appended
                // plain.
                withStyle(SpanStyle(letterSpacing = spacing[index].sp)) {
                    append(char)
                }
            } else {
                append(char)
            }
        }
    }
}
