/*
 * Shows short operation messages as a colored pill at the bottom of the screen.
 * OperationFeedbackHost listens to OperationFeedbackCenter for events, keeps only the latest in
 * state, and draws it with the background and icon that operationFeedbackPresentation picks for
 * its type. Each shown event clears itself after 2.5 seconds unless a newer one has replaced it.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.delay

/**
 * Pending uses the brand green rather than a status color; the icon and text drawn over every
 * background use InverseText.
 */
fun operationFeedbackPresentation(type: OperationFeedbackType): OperationFeedbackPresentation = when (type) {
    OperationFeedbackType.Success -> OperationFeedbackPresentation(PtlsColors.Success, PtlsFinalIcon.Check)
    OperationFeedbackType.Warning -> OperationFeedbackPresentation(PtlsColors.Warning, PtlsFinalIcon.Help)
    OperationFeedbackType.Error -> OperationFeedbackPresentation(PtlsColors.Error, PtlsFinalIcon.Close)
    OperationFeedbackType.Pending -> OperationFeedbackPresentation(PtlsColors.BrandGreen, PtlsFinalIcon.Clock)
}

/** Shows each message of [OperationFeedbackCenter] for a moment over the app's content. */
@Composable
fun OperationFeedbackHost(modifier: Modifier = Modifier) {
    var current by remember { mutableStateOf<OperationFeedbackEvent?>(null) }
    // Started before the early return below, so collection runs even while nothing is shown; a new
    // event replaces the current one at once.
    LaunchedEffect(Unit) { OperationFeedbackCenter.flow().collect { current = it } }
    val event = current ?: return
    // Keyed on the event, so a newer event cancels this timer and starts its own 2500 ms; the
    // equality check keeps a late wake-up from clearing a different message.
    LaunchedEffect(event) { delay(2500); if (current == event) current = null }
    val presentation = operationFeedbackPresentation(event.type)
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.background(presentation.background, RoundedCornerShape(12.dp)).padding(12.dp).testTag("operation_feedback"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PtlsFinalIcon(presentation.icon, Modifier.size(18.dp), tint = PtlsColors.InverseText)
            Text(event.message, color = PtlsColors.InverseText)
        }
    }
}
