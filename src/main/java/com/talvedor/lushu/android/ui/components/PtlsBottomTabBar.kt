/*
 * Draws a four-tab bottom navigation bar whose colours follow a dark or light flag. The caller
 * owns the selection: it passes the selected index and gets taps back through onSelected, so the
 * bar only shows state and changes nothing itself.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * selectedIndex is matched against positions 0 to 3, so any other value, such as -1, leaves every
 * tab inactive.
 */
@Composable
fun PtlsBottomTabBar(
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    isDark: Boolean
) {
    // List order sets the index sent to onSelected, so reordering these pairs changes which index
    // means which tab.
    val items = listOf("首页" to PtlsFinalIcon.TabHome, "活动" to PtlsFinalIcon.TabActivity, "福利" to PtlsFinalIcon.TabWelfare, "我的" to PtlsFinalIcon.TabProfile)
    // Modifier order sets the size: the background spans the navigation bar inset, then 56dp sits
    // above that inset, and the 8dp top padding leaves 48dp, which matches each tab's height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isDark) Color(0xFA111A17)
                else PtlsColors.secondaryBackground.copy(alpha = .97f)
            )
            // Hairline separator along the top edge
            .drawBehind {
                // The line is drawn at y = 0 across the full width, 0.5dp thick, behind the tabs.
                drawLine(
                    Color(
                        if (isDark) 0x14FFFFFF
                        else 0x142D574F
                    ),
                    Offset.Zero,
                    Offset(size.width, 0f),
                    0.5.dp.toPx()
                )
            }
            .navigationBarsPadding()
            .height(56.dp)
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // With weight(1f) each tab takes a quarter of the width, leaving SpaceEvenly nothing to
        // spread.
        items.forEachIndexed { index, item ->
            val active = selectedIndex == index
            // The icon and the label share this colour, so both switch together when the tab
            // becomes active.
            val color = if (active) if (isDark) Color(0xFF73AD9D) else PtlsColors.brandGreen else Color(if (isDark) 0xFF8F988F else 0xFF7F786D)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clickable { onSelected(index) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PtlsFinalIcon(item.second, Modifier.size(21.dp), color, active)
                // The label is bold only on the active tab.
                Text(item.first, style = TextStyle(color, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal))
            }
        }
    }
}
