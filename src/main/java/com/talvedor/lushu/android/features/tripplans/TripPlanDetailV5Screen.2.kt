package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Header bar of the trip plan detail screen: back button, title and an overflow menu.
@Composable
private fun TripPlanDetailHeader(
    title: String,
    onBack: () -> Unit,
    showMenu: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
    secondItemEnabled: Boolean
) {
    // Background is applied before statusBarsPadding, so the colour extends behind the status bar
    // while the content sits below it.
    Row(
        modifier = Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground)
            .statusBarsPadding().padding(horizontal = 6.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = PtlsColors.labelPrimary) }
        // weight(1f) gives the title all remaining width, keeping the menu button at the end; a
        // single ellipsized line keeps the bar's height fixed.
        Text(title, modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The Box anchors the DropdownMenu to the overflow button, so the menu opens beside that
        // button rather than at the row's start.
        Box {
            IconButton(onClick = { onMenuExpandedChange(true) }) {
                Icon(Icons.Default.MoreVert, contentDescription = null, tint = PtlsColors.labelPrimary)
            }
            DropdownMenu(expanded = showMenu, onDismissRequest = { onMenuExpandedChange(false) }) {
                // Each item closes the menu before running its action, so the menu never stays
                // open after a selection.
                DropdownMenuItem(
                    text = { Text("生成手账") },
                    onClick = {
                        onMenuExpandedChange(false)
                        onFirstItemClick()
                    }
                )
                // When secondItemEnabled is false, this item is still listed but cannot be
                // clicked.
                DropdownMenuItem(
                    text = { Text("手账设置") },
                    onClick = {
                        onMenuExpandedChange(false)
                        onSecondItemClick()
                    },
                    enabled = secondItemEnabled
                )
            }
        }
    }
}
