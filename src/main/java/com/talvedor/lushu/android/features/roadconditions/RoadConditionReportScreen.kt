/*
 * A two-step Compose form for reporting a road condition: step one picks a report type, and step
 * two collects a title, a description and up to three photos, each with its upload status.
 * RoadConditionReportScreen connects a RoadConditionReportViewModel's state flow and actions to
 * the stateless RoadConditionReportContent. It keeps only the current step locally and launches
 * the system multi-image picker. Content draws a top bar, a step indicator, the body for the
 * current step and a bottom bar that moves between steps or submits. The screen also runs the side
 * effects: a pending message is shown as a toast and then consumed, and a submitted flag calls
 * onSubmitted.
 */
package com.talvedor.lushu.android.features.roadconditions

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsFieldCounter
import com.talvedor.lushu.android.ui.components.PtlsFieldLabel
import com.talvedor.lushu.android.ui.components.PtlsFormTextField
import com.talvedor.lushu.android.ui.components.PtlsGhostButton
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.components.PtlsPhotoAddTile
import com.talvedor.lushu.android.ui.components.PtlsPhotoThumb
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Recomposes whenever the view model's state flow emits. The rest of this file only renders that
 * state and sends user actions back as callbacks.
 */
@Composable
internal fun RoadConditionReportScreen(
    viewModel: RoadConditionReportViewModel,
    onBack: () -> Unit,
    onSubmitted: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The step lives in remember, not in the view model, so it is lost if the screen is recreated,
    // for example on a configuration change. Only the values 1 and 2 are used by the content.
    var step by remember { mutableIntStateOf(1) }
    // GetMultipleContents returns a list of Uris, which is empty when the user cancels. The list
    // goes to addImages as received; in this file the only three-image limit is hiding the add
    // tile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.addImages(uris)
    }

    // Keyed on the message, so the effect reruns only when the text changes. consumeMessage
    // follows the toast so the view model can clear the message; setting identical text again
    // without a change in between would not restart the effect.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    // Keyed on submitted, so onSubmitted fires when the flag turns true, not on every
    // recomposition. It would fire again if the effect restarted while the flag was still true.
    LaunchedEffect(state.submitted) {
        if (state.submitted) onSubmitted()
    }

    // The method references bind to this viewModel instance, so each UI action goes straight to
    // the matching view model call.
    RoadConditionReportContent(
        state = state,
        step = step,
        onStepChange = { step = it },
        onBack = onBack,
        onSelectType = viewModel::selectType,
        onTitleChange = viewModel::updateTitle,
        onContentChange = viewModel::updateContent,
        onPickImages = { picker.launch("image/*") },
        onRemoveImage = viewModel::removeImage,
        onRetryImage = viewModel::retryImage,
        onSubmit = viewModel::submit
    )
}

/**
 * Holds no state of its own: the step and all data arrive as parameters, and every change goes out
 * through callbacks. This lets it be rendered with any fixed state.
 */
@Composable
fun RoadConditionReportContent(
    state: RoadConditionReportState,
    step: Int,
    onStepChange: (Int) -> Unit,
    onBack: () -> Unit,
    onSelectType: (RoadReportType) -> Unit,
    onTitleChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onPickImages: () -> Unit,
    onRemoveImage: (Uri) -> Unit,
    onRetryImage: (Uri) -> Unit,
    onSubmit: () -> Unit
) {
    Scaffold(
        topBar = {
            PtlsLightTopBar(
                title = "上报路况",
                onBack = onBack,
                subtitle = "第 $step 步 / 共 2 步"
            )
        },
        bottomBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // coerceAtLeast keeps the step at 1 or above, even though the button is already
                // disabled on step 1.
                PtlsGhostButton(
                    "上一步",
                    onClick = { onStepChange((step - 1).coerceAtLeast(1)) },
                    enabled = step > 1,
                    modifier = Modifier.width(96.dp)
                )
                // On step 1 the button is always enabled, so it advances even before a type is
                // chosen. On step 2 it submits, and only state.canSubmit enables it. For example,
                // with step 2 and submitting true, the label is "提交中", and whether a second tap is
                // possible depends entirely on canSubmit.
                PtlsBrandPillButton(
                    text = if (step < 2) "下一步" else if (state.submitting) "提交中" else "提交上报",
                    enabled = step < 2 || state.canSubmit,
                    onClick = { if (step < 2) onStepChange(step + 1) else onSubmit() },
                    modifier = Modifier.weight(1f)
                )
            }
        },
        containerColor = PtlsColors.secondaryBackground
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ReportStepIndicator(step)
            // Any step other than 1 shows the description page, so an out-of-range step still
            // renders something.
            if (step == 1) {
                TypeStep(state.type, onSelectType)
            } else {
                DescriptionStep(
                    state = state,
                    onTitleChange = onTitleChange,
                    onContentChange = onContentChange,
                    onPickImages = onPickImages,
                    onRemoveImage = onRemoveImage,
                    onRetryImage = onRetryImage
                )
            }
        }
    }
}

/**
 * Both circles are active when their number is at most the step, and a circle shows a check only
 * when its step is finished. At step 1, circle 1 is green with "1", circle 2 is grey with "2", and
 * the connector is faint. At step 2, circle 1 shows a check, circle 2 is green with "2", and the
 * connector is solid green.
 */
@Composable
private fun ReportStepIndicator(step: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        listOf("类型", "描述").forEachIndexed { index, label ->
            val stepNo = index + 1
            val active = stepNo <= step
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    Modifier
                        .size(28.dp)
                        .background(
                            if (active) PtlsColors.brandGreen else PtlsColors.surfaceSoft,
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (stepNo < step) {
                        PtlsFinalIcon(
                            PtlsFinalIcon.Check,
                            Modifier.size(15.dp),
                            PtlsColors.inverseText
                        )
                    } else {
                        Text(
                            stepNo.toString(),
                            color = if (active) PtlsColors.inverseText else PtlsColors.tertiaryText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Text(
                    label,
                    color = if (active) PtlsColors.brandGreen else PtlsColors.tertiaryText,
                    fontSize = 12.sp
                )
            }
            // Connector line between steps, not after the last one
            if (index < 1) {
                // Top padding of 13dp plus half of the 2dp line height equals 14dp, the centre of
                // the 28dp circles, so the line meets the circles at their middle. weight(1f)
                // stretches it across the space between the two columns.
                Box(
                    Modifier
                        .padding(top = 13.dp)
                        .weight(1f)
                        .height(2.dp)
                        .background(
                            if (stepNo < step) {
                                PtlsColors.brandGreen
                            } else {
                                PtlsColors.brandGreen.copy(alpha = 0.15f)
                            }
                        )
                )
            }
        }
    }
}

/**
 * A chip is drawn for every RoadReportType entry, in declaration order. Since the state holds a
 * single type, at most one chip is highlighted at a time.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TypeStep(type: RoadReportType, onSelectType: (RoadReportType) -> Unit) {
    Column {
        Text(
            buildAnnotatedString {
                append("选择上报类型")
                // The red asterisk marks the choice as required. It is only visual; the step
                // buttons do not check it.
                withStyle(SpanStyle(color = PtlsColors.error)) { append(" *") }
            },
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            RoadReportType.entries.forEach { item ->
                val selected = type == item
                Text(
                    item.label,
                    modifier = Modifier
                        .then(
                            if (selected) {
                                Modifier
                            } else {
                                // Only unselected chips cast a shadow. A selected chip stands out
                                // through its gradient fill instead.
                                Modifier.shadow(
                                    PtlsElevation.soft,
                                    CircleShape,
                                    clip = false
                                )
                            }
                        )
                        .background(
                            brush = Brush.linearGradient(
                                if (selected) {
                                    listOf(PtlsColors.brandGreen, PtlsColors.brandPanel)
                                } else {
                                    // Listing the same colour twice makes the gradient a flat
                                    // fill. This lets both branches use the same brush-based
                                    // background call.
                                    listOf(PtlsColors.raisedSurface, PtlsColors.raisedSurface)
                                }
                            ),
                            shape = CircleShape
                        )
                        .clip(CircleShape)
                        .clickable { onSelectType(item) }
                        .padding(horizontal = 15.dp, vertical = 9.dp),
                    color = if (selected) PtlsColors.inverseText else PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
        // A hint telling the user that the next step asks for a description and on-site photos.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .background(PtlsColors.info.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("ⓘ", color = PtlsColors.infoInk, fontSize = 13.sp)
            Text(
                "下一步补充文字描述与现场照片，帮助车友准确规避",
                color = PtlsColors.infoInk,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Both text fields and the add tile are disabled while submitting. The thumbnails' remove actions
 * and the retry links do not check that flag.
 */
@Composable
private fun DescriptionStep(
    state: RoadConditionReportState,
    onTitleChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onPickImages: () -> Unit,
    onRemoveImage: (Uri) -> Unit,
    onRetryImage: (Uri) -> Unit
) {
    Column {
        PtlsFieldLabel(
            text = "标题",
            required = true
        )
        Spacer(Modifier.height(8.dp))
        PtlsFormTextField(
            value = state.title,
            onValueChange = onTitleChange,
            placeholder = "简要描述发现的信息",
            enabled = !state.submitting
        )
        // The counter only shows the length against 40, and no cap is passed to the field here.
        // String.length counts UTF-16 units, so an emoji outside the basic plane counts as 2.
        PtlsFieldCounter(
            current = state.title.length,
            limit = 40
        )
        PtlsFieldLabel(
            text = "补充描述",
            required = true,
            modifier = Modifier.padding(top = 14.dp)
        )
        Spacer(Modifier.height(8.dp))
        PtlsFormTextField(
            value = state.content,
            onValueChange = onContentChange,
            placeholder = "写清楚在哪一段、什么情况、能不能通行",
            singleLine = false,
            minHeight = 120.dp,
            enabled = !state.submitting
        )
        // The same counter, with a limit of 200. It shows the count and does not block input
        // itself.
        PtlsFieldCounter(
            current = state.content.length,
            limit = 200
        )
        Row(
            Modifier.padding(top = 14.dp)
        ) {
            PtlsFieldLabel(
                text = "现场图片"
            )
            // The hint reads "optional, at most 3", which matches the size check on the add tile
            // below.
            Text("（选填，最多 3 张）", color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            state.images.forEach { image ->
                PtlsPhotoThumb(
                    model = image.uri,
                    contentDescription = "现场图片",
                    onRemove = { onRemoveImage(image.uri) }
                )
            }
            // The add tile shows only while fewer than three images are attached. With 2 images it
            // appears, and with 3 it is hidden. One picker launch can still return several images
            // at once.
            if (state.images.size < 3) {
                PtlsPhotoAddTile(
                    onClick = onPickImages,
                    enabled = !state.submitting
                )
            }
        }
        // The status lines are listed by position, so removing an image renumbers the ones after
        // it. Order matters in the checks: uploading comes first, then remotePath, and otherwise
        // the error text or the fallback "上传失败" in the error colour.
        state.images.forEachIndexed { index, image ->
            val (status, color) = when {
                image.uploading -> "上传中" to PtlsColors.info
                image.remotePath != null -> "已上传" to PtlsColors.success
                else -> (image.error ?: "上传失败") to PtlsColors.error
            }
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("第 ${index + 1} 张 · $status", color = color, fontSize = 12.sp)
                // A retry link appears only when error is non-null. An image that is not
                // uploading, has no remotePath and has no error shows "上传失败" with no way to retry.
                if (image.error != null) {
                    Text(
                        "重试",
                        modifier = Modifier.clickable { onRetryImage(image.uri) },
                        color = PtlsColors.brandGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
