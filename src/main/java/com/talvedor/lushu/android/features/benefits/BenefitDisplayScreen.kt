/*
 * Renders the detail page for two benefit listings, loading them through the shared
 * ListingDetailViewModel and drawing them inside BenefitPage. The screen collects the view model's
 * state, and once it is Loaded, the first detail image URL is used as a QR image that can be shown
 * full screen in BenefitQrPreview and saved. Saving calls saveBenefitImage either directly or
 * after a system create-document picker, depending on API level, and every result text goes into
 * one message string shown both in the preview and at the end of the list. Local remembered flags
 * choose which overlay is visible: the QR preview, the support sheet or the contact dialog.
 */
package com.talvedor.lushu.android.features.benefits

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import com.talvedor.lushu.android.features.listings.ListingDetailViewModel
import com.talvedor.lushu.android.features.listings.ListingDetailViewModel.UiState
import com.talvedor.lushu.android.features.listings.ListingKind
import com.talvedor.lushu.android.features.profile.CustomerSupportSheet
import kotlinx.coroutines.launch

@Composable
fun BenefitDisplayScreen(id: Int, model: ListingDetailViewModel, onBack: () -> Unit) {
    // Any id other than 7 or 12 returns here, so nothing is composed and no load is started.
    if (id !in setOf(7, 12)) return
    val state by model.state.collectAsState()
    // Keyed on id, so a new id starts a new load, while recompositions with the same id do not.
    LaunchedEffect(id) { model.load(id.toLong(), ListingKind.Benefit) }
    val detail = (state as? UiState.Loaded)?.detail
    // Null until the state is Loaded and has at least one detail image; every QR control below is
    // disabled or hidden while it is null.
    val qr = detail?.detailImageURLs?.firstOrNull()
    var qrOpen by remember { mutableStateOf(false) }
    var support by remember { mutableStateOf(false) }
    var contact by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Set only around the direct save on API 29 and above; the picker path never sets it, so the
    // button label and the re-entry guard in save do not cover that path.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Receives the URI the user picked, or null if the picker was cancelled, and saves only when
    // both the URI and the QR URL are present.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null && qr != null) scope.launch { saveBenefitImage(context, qr, uri) { message = it } }
    }
    val save = {
        if (qr != null && !saving) {
            // From API 29 saveBenefitImage gets a null URI and runs at once; below 29 the picker
            // must supply a target document first, with the given default file name.
            if (Build.VERSION.SDK_INT >= 29) scope.launch { saving = true; saveBenefitImage(context, qr, null) { message = it }; saving = false }
            else picker.launch("路书交流群二维码.png")
        }
    }
    // Requires both the flag and a QR URL, so a QR that becomes null also closes the preview.
    if (qrOpen && qr != null) BenefitQrPreview(qr, saving, message, { save() }, { qrOpen = false })
    if (support) CustomerSupportSheet({ support = false })
    if (contact) {
        // Confirming closes this dialog and opens the support sheet in the same step, so the two
        // overlays never show together.
        AlertDialog(onDismissRequest = { contact = false }, confirmButton = { TextButton({ contact = false; support = true }) { Text("联系客服") } }, dismissButton = { TextButton({ contact = false }) { Text("我知道了") } }, title = { Text("联系方式") }, text = {
            Column { Text("客服微信"); Text("support-id-example"); Text("小明：000-0000-0000") }
        })
    }
    BenefitPage(
        null, onBack,
        bottomBar = {
            BenefitFooter {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    BenefitSupport { support = true }
                    BenefitButton(
                        if (id == 12) "查看群二维码" else "联系客服预订",
                        { if (id == 12) qrOpen = true else contact = true },
                        Modifier.weight(1f),
                        enabled = detail != null && (id != 12 || qr != null)
                    )
                }
            }
        }
    ) {
        when (val current = state) {
            UiState.Loading -> item(content = BenefitDisplayScreenSlots.loadingBar)
            is UiState.Failed -> item { Text(current.message); TextButton({ model.load(id.toLong(), ListingKind.Benefit, true) }) { Text("重试") } }
            is UiState.Loaded -> {
                item { AsyncImage(current.detail.coverURL, null, Modifier.fillMaxWidth().height(290.dp), contentScale = ContentScale.Crop) }
                item {
                    BenefitPanel {
                        Text(current.detail.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(current.detail.subtitle, fontSize = 13.sp)
                    }
                }
                current.detail.notes?.let {
                    item { BenefitPanel("须知") { Text(it, fontSize = 13.sp) } }
                }
                // For id 7 every detail image is listed at full width; id 12 uses only the first
                // one, as the QR.
                if (id == 7) current.detail.detailImageURLs.forEach { url ->
                    item {
                        AsyncImage(
                            model = url, contentDescription = "酒店福利说明",
                            modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth
                        )
                    }
                }
                if (id == 12) {
                    qr?.let {
                        item {
                            AsyncImage(
                                model = it, contentDescription = "交流群二维码",
                                modifier = Modifier.fillMaxWidth().height(280.dp)
                            )
                        }
                    }
                    item {
                        BenefitPanel {
                            Text("长按识别二维码进群，或保存到相册再扫", fontSize = 13.sp)
                            Text("微信群二维码 7 天会过期，过期后由我们更换", fontSize = 12.sp)
                            BenefitButton("保存到相册", { save() }, Modifier.fillMaxWidth(), enabled = qr != null)
                        }
                    }
                }
            }
        }
        // Placed after the state branch, so a save result shows in every state, not only when
        // Loaded.
        message?.let { item { Text(it) } }
    }
}

/**
 * Full-screen dialog showing the QR image, its save button and the latest message; it keeps no
 * state and reports actions through onSave and onClose.
 */
@Composable
fun BenefitQrPreview(image: String, saving: Boolean = false, message: String? = null, onSave: () -> Unit, onClose: () -> Unit) {
    val density = LocalDensity.current
    val view = LocalView.current
    val configuration = LocalConfiguration.current
    val insets = ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.systemBars())
    // Root view height once laid out, otherwise the configured screen height.
    val maxWindowHeight = view.rootView.height.takeIf { it > 0 } ?: with(density) { configuration.screenHeightDp.dp.roundToPx() }
    // Example: root height 2400 px with a top inset of 80 and a bottom inset of 48 gives 2272 px,
    // which is about 826 dp at density 2.75; coerceAtLeast(1) keeps the height positive if the
    // insets add up to more than the root height.
    val availableHeight = with(density) {
        (maxWindowHeight - (insets?.top ?: 0) - (insets?.bottom ?: 0)).coerceAtLeast(1).toDp()
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(availableHeight)
                .background(Color(0xFF0E1412))
                .padding(20.dp),
            Arrangement.spacedBy(12.dp), Alignment.Start
        ) {
            TextButton({ onClose() }, Modifier.align(Alignment.End)) { Text("关闭", color = Color.White) }
            // weight(1f) gives the image whatever height the close button, texts and save button
            // leave over, and Fit scales it to that space without cropping.
            AsyncImage(image, "交流群二维码", Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit)
            Text("长按识别二维码进群，或保存到相册再扫", color = Color.White, fontSize = 14.sp)
            Text("微信群二维码 7 天会过期，过期后由我们更换", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
            message?.let { Text(it, color = Color.White, fontSize = 12.sp) }
            // Disabled while saving so repeated taps cannot start a second save on the direct
            // path.
            BenefitButton(
                if (saving) "正在保存…" else "保存到相册", onSave, Modifier.fillMaxWidth(), enabled = !saving
            )
        }
    }
}
