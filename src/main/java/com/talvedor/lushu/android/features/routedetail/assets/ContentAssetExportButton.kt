/*
 * Shows the save action for a content asset and runs the document-picker round trip through
 * ContentAssetExportViewModel. The view model's state decides whether a save button, a retry
 * button or only a message appears. When that state carries a document flagged launchPicker, the
 * picker is opened, and its result is handed back together with the document id. The id is held in
 * saveable state, so the result can still be matched to its document after the activity is
 * recreated.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * The save action of an asset: shown only while the save policy allows it, it prepares the file,
 * asks for a place through the document picker and reports the receipt or the failure.
 */
@Composable
fun ContentAssetExportAction(guideId: Int, kind: ContentAssetExportKind, eligible: Boolean, viewModel: ContentAssetExportViewModel) {
    val state by viewModel.state.collectAsState()
    // Re-checks the save policy whenever the guide, kind or eligibility changes, and runs even
    // when not eligible.
    LaunchedEffect(guideId, kind, eligible) { viewModel.refresh(guideId, kind, eligible) }
    // rememberSaveable keeps the pending document id across configuration changes, so the picker
    // callback can still pass it to finish.
    var pickerId by rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(AssetCreateDocument()) { uri ->
        pickerId?.let { viewModel.finish(it, uri) }
        // Cleared after each result, so a later result is never paired with an earlier document.
        pickerId = null
    }
    // Keyed on the document, so each new document triggers this once; pickerLaunched is reported
    // before the picker opens.
    LaunchedEffect(state.document) {
        val document = state.document?.takeIf { it.launchPicker } ?: return@LaunchedEffect
        pickerId = document.id
        viewModel.pickerLaunched(document.id)
        picker.launch(document)
    }
    // Comes after every remembered value and effect, so they are still set up when nothing is
    // drawn.
    if (!eligible) return
    Column(horizontalAlignment = Alignment.End) {
        when {
            // The save button needs both a known policy and permission; retry shows only once a
            // check has finished and left a message.
            state.allowed && state.policyKnown ->
                TextButton(onClick = viewModel::prepare, enabled = !state.busy, modifier = Modifier.testTag("asset_export")) {
                    Text(kind.button, color = PtlsColors.inverseText)
                }
            !state.checking && state.message != null ->
                TextButton(onClick = { viewModel.refresh(guideId, kind, eligible) }, content = ContentAssetExportLabels.retryLabel)
        }
        state.message?.let { Text(it, color = PtlsColors.inverseText, fontSize = 11.sp) }
    }
}
