/*
 * Renders the phone-number login screen in Compose: it reads everything from the view model's
 * uiState flow and sends input back through its update, send-code, accept-terms and login calls.
 * Local state covers only UI concerns. These are whether the terms prompt shows, whether the code
 * field is focused, and the code area's measured height; the last two, with the keyboard inset,
 * decide when to scroll the code area into view. One lambda serves both the login button and the
 * keyboard Done key: it logs in if terms are agreed, otherwise it shows the prompt and scrolls to
 * the bottom. Side effects restyle the system bar icons while shown, focus the code field after
 * each send, and call onLoggedIn once signed in.
 */
package com.talvedor.lushu.android.features.auth

import android.app.Activity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.talvedor.lushu.android.ui.components.PtlsAuthAgreementRow
import com.talvedor.lushu.android.ui.components.PtlsAuthCodeButton
import com.talvedor.lushu.android.ui.components.PtlsAuthHero
import com.talvedor.lushu.android.ui.components.PtlsAuthInput
import com.talvedor.lushu.android.ui.components.PtlsAuthLoginButton
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onLoggedIn: () -> Unit,
    onOpenLegalDocument: (String) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Agreement counts only when the stored accepted-terms version equals this exact string; any
    // other value, null included, means not agreed.
    val acceptedTermsBeforeRender = state.acceptedTermsVersion == "V2026.11"
    // Keyed on the view model, so acceptTerms(false) runs once when the screen enters composition
    // and again only if a different view model is passed.
    LaunchedEffect(viewModel) {
        viewModel.acceptTerms(false)
    }
    val agreed = acceptedTermsBeforeRender
    // Plain remember, so the prompt flag survives recomposition but not recreation of the
    // composition.
    val termsPromptVisible = remember { mutableStateOf(false) }
    // Safe cast yields null outside an Activity, and then the bar-appearance effect below does
    // nothing.
    val activityContext = LocalContext.current as? Activity
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val codeFocusRequester = remember { FocusRequester() }
    val verificationCodeRequester = remember { BringIntoViewRequester() }
    val codeFocused = remember { mutableStateOf(false) }
    // Height in pixels from onSizeChanged; it is a key of the scroll effect, so growth of the area
    // (a message appearing) scrolls again.
    val codeAreaHeightState = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Read during composition, so the keyboard opening or closing recomposes and restarts the
    // effect below with the new inset.
    val keyboardHeight = WindowInsets.ime.getBottom(density)
    // Restarts on any change of focus, inset or area height; e.g. focused with a 0 px keyboard
    // returns early, then the keyboard rising to 800 px restarts it and scrolls.
    LaunchedEffect(codeFocused.value, keyboardHeight, codeAreaHeightState.intValue) {
        if (!codeFocused.value || keyboardHeight <= 0) return@LaunchedEffect
        withFrameNanos {}
        // Wait one frame for the layout to settle, then scroll the code area into view.
        verificationCodeRequester.bringIntoView()
    }
    // Shared by the login button and the code field's Done action, so both paths enforce the same
    // agreement check.
    val openTerms: () -> Unit = {
        if (agreed) viewModel.login() else {
            termsPromptVisible.value = true
            // Forced focus clearing lets the keyboard and its imePadding go away before the scroll
            // to the prompt.
            focusManager.clearFocus(force = true)
            coroutineScope.launch {
                // maxValue is read when the coroutine runs, scrolling to the very bottom where the
                // prompt is drawn.
                scrollState.scrollTo(scrollState.maxValue)
            }
        }
    }
    // While shown, status bar icons are drawn light for a dark background; onDispose sets both
    // flags to true regardless of what they were before.
    DisposableEffect(activityContext) {
        val window = activityContext?.window
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = true
        }
        onDispose {
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = true
                insetsController.isAppearanceLightNavigationBars = true
            }
        }
    }
    // Also runs on first composition, so a state that is already signed in navigates straight
    // away.
    LaunchedEffect(state.isSignedIn) {
        if (state.isSignedIn) onLoggedIn()
    }
    // codeSentTick works as a counter: each increment refocuses the code field, and 0 is skipped
    // so entering the screen does not grab focus. runCatching swallows the exception requestFocus
    // throws when the requester is not yet attached.
    LaunchedEffect(state.codeSentTick) {
        if (state.codeSentTick > 0) {
            runCatching { codeFocusRequester.requestFocus() }
        }
    }
    // imePadding comes before verticalScroll so the content shrinks above the keyboard and stays
    // scrollable.
    Column(Modifier.fillMaxSize().background(PtlsColors.secondaryBackground).imePadding().verticalScroll(scrollState)) {
        PtlsAuthHero("平头路书", "把全国自驾攻略装进口袋")
        // The negative offset pulls the sheet 24 dp up over the hero; clipping before background
        // gives the sheet its rounded shape.
        Column(
            Modifier.fillMaxWidth().offset(y = (-24).dp)
                .clip(PtlsShapes.sheet)
                .background(PtlsColors.secondaryBackground)
                .padding(start = 18.dp, top = 24.dp, end = 18.dp, bottom = 20.dp),
        ) {
            Text("手机号登录", style = TextStyle(color = PtlsColors.bodyText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold))
            Spacer(Modifier.height(5.dp))
            Text("未注册手机号验证后自动创建账号", style = TextStyle(color = PtlsColors.tertiaryText, fontSize = 12.sp))
            Spacer(Modifier.height(18.dp))
            PtlsAuthInput(
                state.phone,
                viewModel::updatePhone,
                "请输入手机号",
                testTag = "login-phone",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            // This column is the bring-into-view target and includes the code row, message, login
            // button and agreement row, so the whole block is scrolled into view together.
            Column(
                Modifier.bringIntoViewRequester(verificationCodeRequester)
                    .onSizeChanged { codeAreaHeightState.intValue = it.height },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PtlsAuthInput(
                        state.code,
                        {
                            viewModel.updateCode(it)
                            // Once six digits are present, focus is dropped so the keyboard can
                            // close.
                            if (AuthViewModel.normalizeDigits(it, 6).length == 6) {
                                focusManager.clearFocus()
                            }
                        },
                        "请输入验证码",
                        Modifier.weight(1f).focusRequester(codeFocusRequester).onFocusChanged { focusState -> codeFocused.value = focusState.isFocused },
                        "login-code",
                        KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        KeyboardActions(onDone = { openTerms() }),
                    )
                    Spacer(Modifier.width(8.dp))
                    PtlsAuthCodeButton(
                        codeButtonLabel(state.isSendingCode, state.resendSecondsRemaining),
                        viewModel::sendCode,
                        !state.isSendingCode && state.resendSecondsRemaining == 0,
                    )
                }
                state.message?.let {
                    Spacer(Modifier.height(8.dp))
                    // Error messages use the theme's error colour; other messages use brand green.
                    Text(it, style = TextStyle(color = if (state.messageIsError) MaterialTheme.colorScheme.error else PtlsColors.brandGreen, fontSize = 12.sp))
                }
                Spacer(Modifier.height(20.dp))
                PtlsAuthLoginButton(
                    if (state.isLoggingIn) "登录中" else "登录",
                    openTerms,
                    !state.isLoggingIn,
                )
                Spacer(Modifier.height(14.dp))
                PtlsAuthAgreementRow(
                    agreed,
                    {
                        viewModel.acceptTerms(it)
                        // Only checking the box hides the prompt; unchecking leaves it as it is.
                        if (it) termsPromptVisible.value = false
                    },
                    onOpenUserAgreement,
                    onOpenPrivacyPolicy,
                )
            }
            // The prompt sits outside the bring-into-view column and is reached by the bottom
            // scroll in openTerms.
            if (termsPromptVisible.value) {
                Text(
                    "请先阅读并同意《用户服务协议》《隐私政策》",
                    Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(color = MaterialTheme.colorScheme.error, fontSize = 12.sp),
                )
            }
        }
    }
}

/**
 * Sending takes priority over the countdown: (true, 30) gives the sending label, (false, 42) gives
 * "42 秒后重发", and (false, 0) or any negative count gives the get-code label.
 */
fun codeButtonLabel(
    isSendingCode: Boolean,
    resendSecondsRemaining: Int,
): String = if (isSendingCode) {
    "发送中"
} else if (resendSecondsRemaining > 0) {
    "$resendSecondsRemaining 秒后重发"
} else {
    "获取验证码"
}
