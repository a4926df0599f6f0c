/*
 * Renders the profile edit screen and connects it to ProfileEditViewModel. ProfileEditScreen
 * collects the view model's state, starts a load once, shows each new message as a toast, and
 * sends avatar picks, nickname edits and save taps back to the view model. ProfileEditContent
 * keeps no state of its own: it draws only from ProfileEditState and the callbacks it is given.
 * While an avatar upload or a save is running, both the avatar tap target and the save button are
 * disabled, so the UI cannot start either action during the other. ProfileEditFieldRow lays out
 * each labelled row, and maskPhone hides the middle digits of the phone number.
 */
package com.talvedor.lushu.android.features.profile

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

@Composable
fun ProfileEditScreen(
    viewModel: ProfileEditViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen each time the view model's state flow emits a new
    // value.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // GetContent returns null when the user leaves the picker without choosing, so an upload
    // starts only for a real URI.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAvatar(uri)
    }
    // The effect is keyed on Unit, so load runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // The effect restarts whenever message changes. A non-null message is shown as a short toast
    // and then handed back through consumeMessage.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    // The full-screen spinner covers only the first load. For example, loading=true with an empty
    // nickname shows the spinner, but loading=true with nickname "Ann" keeps the form on screen.
    if (state.loading && state.nickname.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PtlsColors.brandGreen)
        }
    } else {
        ProfileEditContent(
            state = state,
            onBack = onBack,
            onPickAvatar = { avatarPicker.launch("image/*") },
            onNicknameChange = viewModel::updateNickname,
            onSave = viewModel::save,
        )
    }
}

@Composable
fun ProfileEditContent(
    state: ProfileEditState,
    onBack: () -> Unit,
    onPickAvatar: () -> Unit,
    onNicknameChange: (String) -> Unit,
    onSave: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(PtlsColors.secondaryBackground)) {
        PtlsLightTopBar("编辑资料", onBack)
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The whole avatar area, camera badge included, is the tap target. It is disabled
            // during an upload or a save, so a second pick cannot start while either is running.
            Box(Modifier.clickable(enabled = !state.uploadingAvatar && !state.saving, onClick = onPickAvatar), contentAlignment = Alignment.BottomEnd) {
                Box(contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = state.avatarURL,
                        contentDescription = "当前头像",
                        modifier = Modifier.size(88.dp).clip(CircleShape).background(PtlsColors.surfaceSoft),
                        contentScale = ContentScale.Crop,
                    )
                    // While the upload runs, the spinner is drawn centred over the avatar in the
                    // same Box.
                    if (state.uploadingAvatar) CircularProgressIndicator(color = PtlsColors.brandGreen)
                }
                // Because the outer Box aligns to BottomEnd, the badge sits on the avatar's
                // lower-right corner. Its border uses the page background colour to separate it
                // from the photo.
                Box(
                    Modifier
                        .size(28.dp)
                        .border(2.5.dp, PtlsColors.secondaryBackground, CircleShape)
                        .background(PtlsColors.brandGreen, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    PtlsFinalIcon(PtlsFinalIcon.Camera, Modifier.size(13.dp), PtlsColors.inverseText)
                }
            }
            Text("点击更换头像 · 选择后可裁剪 · 仅用于 App 内展示", color = PtlsColors.tertiaryText, fontSize = 12.sp)
            Column(
                Modifier
                    .fillMaxWidth()
                    .shadow(PtlsElevation.soft, RoundedCornerShape(16.dp))
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp),
            ) {
                ProfileEditFieldRow(PtlsFinalIcon.Person, "昵称") {
                    Box(Modifier.weight(1f)) {
                        // The placeholder is drawn beneath the text field in the same Box and
                        // shows only while the nickname is empty.
                        if (state.nickname.isEmpty()) {
                            Text("请输入昵称", color = PtlsColors.tertiaryText, fontSize = 12.sp)
                        }
                        BasicTextField(
                            value = state.nickname,
                            onValueChange = onNicknameChange,
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = PtlsColors.bodyText, fontSize = 12.sp),
                            singleLine = true,
                            cursorBrush = SolidColor(PtlsColors.brandGreen),
                        )
                    }
                    // The counter shows the current character count over 20; for example, a
                    // five-character nickname shows "5/20".
                    Text("${state.nickname.length}/20", color = PtlsColors.tertiaryText, fontSize = 12.sp)
                }
                // The phone row appears only for a non-blank phone number. It is the last row in
                // the card, so it is drawn without a divider.
                if (state.phone.isNotBlank()) {
                    ProfileEditFieldRow(PtlsFinalIcon.Mobile, "手机号", showDivider = false) {
                        Text("${state.phone.maskPhone()}（登录账号）", modifier = Modifier.weight(1f), color = PtlsColors.tertiaryText, fontSize = 12.sp)
                    }
                }
            }
            // While saving, the label switches to the in-progress text. The button is disabled
            // while either a save or an avatar upload is running.
            PtlsBrandPillButton(if (state.saving) "保存中" else "保存资料", onSave, Modifier.fillMaxWidth(), enabled = !state.saving && !state.uploadingAvatar)
            // This note explains why the save button is disabled during an avatar upload.
            if (state.uploadingAvatar) {
                Text("头像上传中，暂时不能保存", Modifier.fillMaxWidth(), color = PtlsColors.tertiaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
private fun ProfileEditFieldRow(
    icon: PtlsFinalIcon,
    label: String,
    showDivider: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Column {
        // Each row holds an icon tile, then a label at least 40dp wide so the rows line up, then
        // the caller's content, which takes the remaining width through its own weight modifier.
        Row(Modifier.fillMaxWidth().padding(vertical = 13.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(30.dp).background(PtlsColors.brandGreen.copy(alpha = 0.08f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                PtlsFinalIcon(icon, Modifier.size(15.dp), PtlsColors.brandGreen)
            }
            Text(label, color = PtlsColors.bodyText, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.widthIn(min = 40.dp))
            content()
        }
        // The optional divider is a 0.5dp line under the row.
        if (showDivider) Box(Modifier.fillMaxWidth().size(0.5.dp).background(PtlsColors.border))
    }
}

// Keeps the first 3 and last 4 digits of an 11-digit number; anything else is shown as is.
private fun String.maskPhone(): String {
    // Separators are removed before the length check. For example, "138-1234-5678" becomes
    // "13812345678", which has 11 digits, so it is shown as "138****5678".
    val digits = filter(Char::isDigit)
    return if (digits.length == 11) "${digits.take(3)}****${digits.takeLast(4)}" else this
}
