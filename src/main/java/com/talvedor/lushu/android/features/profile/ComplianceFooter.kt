/*
 * Renders the profile compliance block as a centered column of three text lines taken from
 * ComplianceInfo, with only the filing-number line tappable. The composable reads the current
 * Android context and hands it to ComplianceInfo.openIcpQuery when that line is tapped.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Static compliance information — company, copyright, ICP filing number.
 *
 * The ICP filing number is clickable and opens the filing query page.
 */
@Composable
fun ComplianceFooter(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keying remember on context keeps one lambda across recompositions, so clickable gets a
    // stable onClick, and a new lambda is built only when the context changes.
    val openIcpQuery = remember(context) { { ComplianceInfo.openIcpQuery(context) } }

    // The testTag values give UI tests a fixed handle on the whole footer and on each line.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("compliance_footer"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = ComplianceInfo.COMPANY_LINE,
            modifier = Modifier.testTag("compliance_company"),
            color = PtlsColors.tertiaryText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = ComplianceInfo.COPYRIGHT_LINE,
            modifier = Modifier.testTag("compliance_copyright"),
            color = PtlsColors.tertiaryText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // Modifier order matters here: heightIn before clickable keeps the tap target at least
        // 44dp tall, and padding placed after clickable falls inside the clickable area, which
        // widens the touch region around the text.
        Text(
            text = ComplianceInfo.ICP_NUMBER,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clickable(onClick = openIcpQuery)
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .testTag("compliance_icp"),
            color = PtlsColors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}
