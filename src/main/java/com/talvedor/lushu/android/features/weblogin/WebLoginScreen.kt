/*
 * Compose screen for approving a web login from the phone by scanning a QR code shown on a
 * computer. WebLoginScreen collects the controller's state, calls tick once a second while shown,
 * and sends back presses through a close-confirmation dialog. WebLoginContent is stateless: it
 * draws a title, code card and actions from the state's phase and reports taps through callbacks
 * that the screen wires to controller methods. WebLoginCamera handles the camera permission and a
 * ZXing BarcodeView, and passes decoded QR text to controller.scan, which feeds new state back
 * into the content.
 */
package com.talvedor.lushu.android.features.weblogin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.delay
import kotlin.collections.listOf

/**
 * Hosts the controller-driven flow; localAccount is only displayed and used to gate approval, and
 * onClose is called only after the controller has been reset.
 */
@Composable
fun WebLoginScreen(model: WebLoginViewModel, localAccount: String?, onClose: () -> Unit) {
    val controller = model.controller
    val state by controller.state.collectAsState()
    // Keyed on the controller, so the loop is cancelled when the screen leaves composition and
    // restarted for a new controller; tick runs immediately, then after every 1000 ms delay.
    LaunchedEffect(controller) {
        while (true) { controller.tick(); delay(1_000L) }
    }
    var askClose by remember { mutableStateOf(false) }
    // In the four phases where a request is loading, awaiting a choice, being submitted or
    // unresolved, closing first asks for confirmation; in every other phase the controller is
    // reset before onClose, so a later visit does not start from this state.
    fun requestClose() {
        if (state.phase in setOf(WebLoginPhase.CONFIRM, WebLoginPhase.UNKNOWN, WebLoginPhase.LOADING, WebLoginPhase.SUBMITTING)) {
            askClose = true
        } else {
            controller.reset(); onClose()
        }
    }
    // System back and the top-bar back button share one path, so neither can skip the confirmation
    // dialog.
    BackHandler(onBack = ::requestClose)
    // True only while a choice can still be made, e.g. CONFIRM with no decision and seconds 5;
    // with seconds 0 or a decision already set it is false, and the dialog offers a plain close.
    val activeDecision = state.phase == WebLoginPhase.CONFIRM && state.decision == null && state.seconds > 0

    WebLoginContent(
        state = state,
        localAccount = localAccount,
        onBack = ::requestClose,
        onDecision = controller::decide,
        onRead = controller::read,
        onRetry = controller::retryDecision,
        onRescan = controller::reset,
        camera = { WebLoginCamera(onResult = controller::scan) },
    )

    // With an active decision, confirming submits a rejection and keeps the page open so the
    // result can be shown; otherwise it resets and closes. Dismissing only hides the dialog.
    if (askClose) {
        AlertDialog(
            onDismissRequest = { askClose = false },
            title = { Text(if (activeDecision) "拒绝本次网页登录？" else "关闭登录确认页？") },
            text = { Text(if (activeDecision) "将向电脑提交拒绝；成功后，这张二维码不能再用来登录。" else "关闭页面不代表已拒绝或撤销。若已提交，请回电脑查看登录结果；未提交时可在电脑取消或等待二维码过期。") },
            confirmButton = { TextButton(modifier = Modifier.heightIn(min = 44.dp), onClick = { askClose = false; if (activeDecision) controller.decide(false) else { controller.reset(); onClose() } }) { Text(if (activeDecision) "拒绝本次登录" else "关闭页面") } },
            dismissButton = { TextButton(modifier = Modifier.heightIn(min = 44.dp), onClick = { askClose = false }) { Text("继续") } },
        )
    }
}

/**
 * Renders purely from state and callbacks; camera is a slot that is invoked only in the SCAN
 * phase.
 */
@Composable
fun WebLoginContent(
    state: WebLoginUi,
    localAccount: String?,
    onBack: () -> Unit,
    onDecision: (Boolean) -> Unit,
    onRead: () -> Unit,
    onRetry: () -> Unit,
    onRescan: () -> Unit,
    camera: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground).testTag("web_login_page")) {
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(modifier = Modifier.heightIn(min = 44.dp), onClick = onBack) { Text("返回") }
            Text("扫码登录网页", color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives the scrolling body the height left under the top bar, and widthIn caps
        // it at 480 dp, centered, on wide screens.
        Column(
            Modifier.weight(1f).widthIn(max = 480.dp).fillMaxWidth().align(Alignment.CenterHorizontally)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only SCAN shows the camera; every other phase uses the result layout below.
            if (state.phase == WebLoginPhase.SCAN) {
                WebTitle("扫描电脑上的登录码")
                WebBody("在电脑打开平头路书网页版，选择 App 扫码登录")
                WebBody("www.web-portal.example", quiet = true)
                camera()
            } else {
                // ERROR and any phase not listed fall to the generic failure title. For
                // SUBMITTING, only decision true reads as confirming; false or null reads as
                // submitting a rejection.
                val title = when (state.phase) {
                    WebLoginPhase.CONFIRM -> "确认网页登录"
                    WebLoginPhase.APPROVED -> "已确认，请回电脑继续"
                    WebLoginPhase.EXCHANGED -> "网页登录成功"
                    WebLoginPhase.CANCELLED -> "电脑已取消本次登录"
                    WebLoginPhase.REJECTED -> "已拒绝本次登录"
                    WebLoginPhase.EXPIRED -> "二维码已过期"
                    WebLoginPhase.UNKNOWN -> "登录结果还未确认"
                    WebLoginPhase.SUBMITTING -> if (state.decision == true) "正在确认登录…" else "正在提交拒绝…"
                    WebLoginPhase.LOADING -> "正在读取登录请求…"
                    WebLoginPhase.ACCOUNT_CHANGED -> "请确认当前登录账号"
                    else -> "暂时无法登录网页"
                }
                WebTitle(title)
                // The card appears only once a code is present, so a LOADING state with an empty
                // code shows just the title and progress bar.
                if (state.code.isNotEmpty()) {
                    if (state.phase == WebLoginPhase.CONFIRM) WebBody("请核对电脑和手机上的六位数字")
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = PtlsColors.surfaceCard), border = BorderStroke(1.dp, PtlsColors.border)) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("平头路书网页版", color = PtlsColors.bodyText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                            Text("www.web-portal.example", color = PtlsColors.bodyText, fontSize = 17.sp)
                            // A blank browser string is shown as a placeholder rather than an
                            // empty label.
                            WebBody("浏览器：${state.browser.ifBlank { "未提供" }}（仅供参考）", quiet = true)
                            HorizontalDivider(color = PtlsColors.border)
                            WebBody("登录核对码", quiet = true)
                            Text(state.code, modifier = Modifier.testTag("web_login_code"), color = PtlsColors.bodyText, fontSize = 25.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                            // The countdown shows only in the four pending phases and turns to the
                            // warning color at 10 seconds or less, e.g. 10 is warned, 11 is not.
                            if (state.phase in setOf(WebLoginPhase.CONFIRM, WebLoginPhase.SUBMITTING, WebLoginPhase.UNKNOWN, WebLoginPhase.LOADING)) Text("剩余 ${state.seconds} 秒", color = if (state.seconds <= 10) PtlsColors.warnInk else PtlsColors.tertiaryText, fontSize = 13.sp)
                            // A null account shows guidance instead, and the confirm button below
                            // stays disabled.
                            WebBody(localAccount?.let { "当前账号：$it" } ?: "账号信息暂未取得，请返回我的，确认登录状态后重新扫码")
                        }
                    }
                }
                state.message?.let { WebBody(it) }
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = PtlsColors.brandGreenInk)
                when (state.phase) {
                    WebLoginPhase.CONFIRM -> {
                        WebBody("只确认你本人电脑上的登录请求。不要确认他人发来的二维码。", quiet = true)
                        WebBody("仅登录这台电脑，手机登录不受影响", quiet = true)
                        // Approval needs both a known local account and time left; rejection needs
                        // only time left, so a request can still be refused without account info.
                        WebAction("确认登录", enabled = localAccount != null && state.seconds > 0) { onDecision(true) }
                        WebAction("拒绝本次登录", quiet = true, enabled = state.seconds > 0) { onDecision(false) }
                    }
                    WebLoginPhase.APPROVED, WebLoginPhase.EXCHANGED -> {
                        WebBody("请回到刚才的电脑继续使用，手机仍保持登录。")
                        WebAction("完成", onClick = onBack)
                    }
                    // These end states can only restart, through onRescan, which the screen wires
                    // to controller.reset.
                    WebLoginPhase.CANCELLED, WebLoginPhase.EXPIRED, WebLoginPhase.ERROR -> {
                        WebBody("请在电脑刷新登录码，再重新扫描。")
                        WebAction("重新扫码", onClick = onRescan)
                    }
                    WebLoginPhase.REJECTED -> {
                        WebBody("这次电脑登录请求已被拒绝。")
                        WebAction("完成", onClick = onBack)
                    }
                    WebLoginPhase.UNKNOWN -> {
                        WebBody("可继续确认这次请求；关闭页面不代表已拒绝或撤销。")
                        WebAction("继续确认", onClick = onRead)
                        // Retry appears only when a decision was already chosen and time remains,
                        // and its label follows that decision.
                        if (state.decision != null && state.seconds > 0) WebAction(if (state.decision == true) "重试确认登录" else "重试拒绝", quiet = true, onClick = onRetry)
                        WebAction("关闭页面", quiet = true, onClick = onBack)
                    }
                    // ACCOUNT_CHANGED only offers a way back; LOADING, SUBMITTING and any other
                    // phase get no buttons.
                    WebLoginPhase.ACCOUNT_CHANGED -> WebAction("返回我的", onClick = onBack)
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun WebTitle(text: String) = Text(text, color = PtlsColors.bodyText, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)

/**
 * quiet text is smaller (13 sp) and uses the tertiary color; normal text is 15 sp in the secondary
 * color.
 */
@Composable
private fun WebBody(text: String, quiet: Boolean = false) = Text(text, color = if (quiet) PtlsColors.tertiaryText else PtlsColors.secondaryText, fontSize = if (quiet) 13.sp else 15.sp)

/**
 * quiet gives an outlined secondary button with a 44 dp minimum height; otherwise a filled
 * brand-green primary button with a 50 dp minimum.
 */
@Composable
private fun WebAction(text: String, quiet: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    if (quiet) {
        OutlinedButton(modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, PtlsColors.border), onClick = onClick) { Text(text, color = PtlsColors.bodyText, fontSize = 15.sp) }
    } else {
        Button(modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen, contentColor = PtlsColors.inverseText), onClick = onClick) { Text(text, fontSize = 17.sp) }
    }
}

/**
 * Shows either the permission prompt, a camera-error retry or the live QR preview, and delivers
 * each accepted scan's text to onResult.
 */
@Composable
private fun WebLoginCamera(onResult: (String) -> Unit) {
    val context: Context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reads the permission each time it is called instead of caching it, so resume checks see
    // changes made in system settings.
    fun granted() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    var cameraGranted by remember { mutableStateOf(granted()) }
    // Saveable so it survives recreation; any denial from the launcher sets it, after which the
    // button opens system settings instead of asking again.
    var deniedForever by rememberSaveable { mutableStateOf(false) }
    // Used for two failures: when permission is missing it means settings could not be opened;
    // when permission is granted it means the camera reported an error.
    var resumeBlocked by remember { mutableStateOf(false) }
    // Incrementing this changes the key below, discarding the old BarcodeView and its effect and
    // building new ones.
    var retryKey by remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        cameraGranted = result; deniedForever = !result
    }
    // Re-checks the permission on every resume so that granting it in system settings switches to
    // the preview on return.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val now = granted()
                // A newly granted permission clears the settings failure left from before.
                if (now && !cameraGranted) resumeBlocked = false
                cameraGranted = now
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    if (!cameraGranted) {
        WebBody(if (deniedForever) "相机权限未开启，可到系统设置允许使用相机" else "开启相机，扫描电脑登录码")
        WebBody("相机画面仅用于识别登录码，不会保存或上传。", quiet = true)
        WebAction(if (deniedForever) "打开系统设置" else "开启相机扫码") {
            if (deniedForever) {
                try {
                    // Opens this app's details page in system settings; if no activity can handle
                    // it, the exception switches on the fallback message below.
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
                } catch (e: Exception) {
                    resumeBlocked = true
                }
            } else {
                launcher.launch(Manifest.permission.CAMERA)
            }
        }
        if (resumeBlocked) WebBody("暂时无法打开系统设置，请从系统设置中允许使用相机。")
    } else if (resumeBlocked) {
        WebBody("相机暂时无法使用，请检查是否被其他应用占用后重试。")
        WebAction("重试相机") { resumeBlocked = false; retryKey++ }
    } else {
        key(retryKey) {
            // Remembered inside key(retryKey), so one view exists per retry count; the decoder
            // accepts only QR codes.
            val view = remember { BarcodeView(context).apply { decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE)) } }
            // The effect registers its callback once, so reading through this state lets a scan
            // reach the latest onResult, not the one captured when the effect started.
            val currentCallback = rememberUpdatedState(onResult)
            DisposableEffect(view, lifecycle) {
                // Cleared on dispose so late callbacks from the old view neither set state nor
                // deliver a result.
                var active = true
                // Starts the preview only while the camera permission is still held.
                fun resume() {
                    if (granted()) {
                        view.resume()
                    } else {
                        // Losing the permission while resumed swaps in the permission UI, which
                        // removes this block and disposes the effect.
                        cameraGranted = false
                    }
                }
                val cameraListener = object : CameraPreview.StateListener {
                    override fun previewSized() {}
                    override fun previewStarted() {}
                    override fun previewStopped() {}
                    override fun cameraError(error: Exception?) {
                        // Any camera error while active replaces the preview with the retry UI.
                        if (active) resumeBlocked = true
                    }
                    override fun cameraClosed() {}
                }
                view.addStateListener(cameraListener)
                view.decodeSingle(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult?) {
                        // A null result or null or blank text is dropped without stopping the
                        // preview, and single decoding is started again once this call returns.
                        val text = result?.text
                        if (text.isNullOrBlank()) {
                            val callback = this
                            view.post { if (active) view.decodeSingle(callback) }
                            return
                        }
                        // A valid result pauses the preview and is delivered once; decoding is not
                        // started again here, so a further scan needs a new view.
                        if (active && text.isNotBlank()) {
                            view.pause()
                            currentCallback.value(text)
                        }
                    }
                })
                // Keeps the camera running only while the host is resumed and releases it on pause
                // or stop.
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> resume()
                        Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> view.pause()
                        else -> Unit
                    }
                }
                lifecycle.addObserver(observer)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    resume()
                }
                // Clears active before pausing, so anything the view reports while shutting down
                // is ignored.
                onDispose {
                    active = false
                    lifecycle.removeObserver(observer)
                    view.pause()
                }
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The factory returns the remembered view, so the view the effect controls is the
                // one shown, drawn square up to 300 dp wide.
                AndroidView(
                    factory = { view },
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .border(2.dp, PtlsColors.brandGreenInk, RoundedCornerShape(20.dp))
                        .testTag("web_login_camera"),
                )
            }
            WebBody("对准电脑上的二维码，扫描后还需你确认", quiet = true)
            WebBody("相机画面不会保存", quiet = true)
        }
    }
}
