/*
 * Draws one delivered item inside a column: an optional numbered heading, the item's value, a copy
 * button when there is a code, then a heading and the instructions. An item with a code shows it
 * large, with one heading. Otherwise the result text is shown smaller, with another heading.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
private fun ColumnScope.BenefitOrderInsetItem(
    delivery: BenefitDelivery,
    index: Int,
    item: BenefitDeliveryItem,
    clipboard: ClipboardManager
) {
    // The numbered heading appears only when the delivery holds more than one item. It counts from
    // one, so index 0 shows 1 and index 2 shows 3.
    if (delivery.items.size > 1) Text(
        "第${index + 1}份",
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
    // Uses the code when there is one, otherwise the result. A null result shows as empty text.
    val value = item.code ?: item.result.orEmpty()
    Text(
        value,
        fontWeight = FontWeight.Bold,
        fontSize = if (item.code != null) 24.sp else 15.sp
    )
    // Copying is offered only for a code, and the exact code string goes to the clipboard.
    item.code?.let {
        TextButton(onClick = { clipboard.setText(AnnotatedString(it)) }) { Text("复制") }
    }
    Text(
        if (item.code != null) "激活方法" else "使用说明",
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
    Text(item.instructions, color = PtlsColors.secondaryText, fontSize = 13.sp)
}
