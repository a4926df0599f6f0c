/*
 * A Compose screen that shows a fixed list of privacy disclosures before the user makes a consent
 * choice. The screen keeps no state: each button only calls the callback passed in, so any
 * navigation or consent handling happens in the caller. The system back gesture and the top button
 * both run the same onBack.
 */
package com.talvedor.lushu.android.features.privacy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Privacy explainer shown before the user has given consent. It lists the
 * disclosures, offers a link to the full policy and a way to continue, but
 * never grants consent by itself.
 */
@Composable
fun PreConsentPrivacyScreen(
    onBack: () -> Unit,
    onOpenFullPolicy: () -> Unit,
    /**
     * Advance toward the consent dialog. Defaults to a no-op.
     */
    onContinue: () -> Unit = {},
    /**
     * Opens the user agreement, as the full-policy button opens the policy. Defaults to a no-op.
     */
    onOpenUserAgreement: () -> Unit = {},
) {
    // Intercepts the system back gesture and sends it to the same onBack as the top button, so
    // both exits behave alike.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding pushes this button below the status bar, because the page background
        // is drawn edge to edge.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 6.dp, top = 8.dp),
        ) { Text("‹ 返回") }

        // weight(1f) gives the list all height left under the back button, so long content scrolls
        // inside it rather than pushing the page off screen. navigationBarsPadding keeps the last
        // item clear of the navigation bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text("使用前了解", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
            // One card per entry in PreConsentPrivacyContent.disclosures, in list order, showing
            // its title above its body; an empty list shows only the heading and the actions.
            items(PreConsentPrivacyContent.disclosures) { disclosure ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PtlsColors.surfaceCard, RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(disclosure.title, color = PtlsColors.bodyText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(disclosure.body, style = MaterialTheme.typography.bodyMedium, color = PtlsColors.secondaryText)
                }
            }
            // All actions sit in a single trailing item, so they scroll into view only after every
            // disclosure card.
            item {
                PtlsBrandPillButton(
                    text = "在系统浏览器查看完整隐私政策",
                    onClick = onOpenFullPolicy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The label comes from getAgreementInBrowserLabel() and must match the type
                // TextButton expects for content, a composable lambda on RowScope.
                TextButton(
                    onClick = onOpenUserAgreement,
                    modifier = Modifier.fillMaxWidth(),
                    content = PreConsentPrivacyScreenSlots.getAgreementInBrowserLabel(),
                )
                // Only invokes onContinue; nothing here records consent, and with the default
                // no-op the button does nothing.
                TextButton(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("我已了解") }
                // Fixed footnote stating that the browser connects only after the user taps, and
                // that consent is still chosen back in the app.
                Text(
                    text = "完整政策由示例运营方发布。浏览器联网由您点击后触发；返回 App 后仍需自行选择是否同意。",
                    modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = PtlsColors.tertiaryText,
                )
            }
        }
    }
}
