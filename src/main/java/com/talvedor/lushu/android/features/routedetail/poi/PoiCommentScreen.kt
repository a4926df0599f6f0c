/*
 * Builds the Compose form for posting a comment with optional photos on a point of interest.
 * PoiCommentScreen is the stateful entry point: it collects PoiCommentViewModel.state, owns the
 * system image picker, and turns one-shot state fields into a toast or a navigation callback. It
 * then passes a plain state snapshot and callbacks to PoiCommentContent, which draws the form and
 * never reads the view model itself. Images are identified by their id in every remove and retry
 * call, while their list position is only used for display numbering.
 */
package com.talvedor.lushu.android.features.routedetail.poi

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.components.PtlsPhotoAddTile
import com.talvedor.lushu.android.ui.components.PtlsPhotoThumb
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

@Composable
internal fun PoiCommentScreen(
    pointId: String,
    poiTitle: String,
    viewModel: PoiCommentViewModel,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    // Each new state emitted by the view model recomposes the whole form, so all reads below see
    // one consistent snapshot.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // GetMultipleContents returns an empty list when the user cancels the picker, and that list is
    // still passed on to addImages.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.addImages(uris)
    }
    // Keyed on the message value, so the toast is shown once each time the message changes rather
    // than on every recomposition. consumeMessage is called right after the toast so the view
    // model learns the message was shown.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    // Reruns only when submitted flips, and calls onSubmitted only for the true case; a change
    // back to false does nothing.
    LaunchedEffect(state.submitted) {
        if (state.submitted) onSubmitted()
    }

    PoiCommentContent(
        state = state,
        poiTitle = poiTitle,
        onBack = onBack,
        onContentChange = viewModel::updateContent,
        onPickImage = { picker.launch("image/*") },
        onRetryImage = viewModel::retryImage,
        onRemoveImage = viewModel::removeImage,
        onSubmit = { viewModel.submit(pointId) },
    )
}

/**
 * Stateless counterpart of PoiCommentScreen: it only reads state and reports events through the
 * callbacks, so it can be driven by any PoiCommentState.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PoiCommentContent(
    state: PoiCommentState,
    poiTitle: String,
    onBack: () -> Unit,
    onContentChange: (String) -> Unit,
    onPickImage: () -> Unit,
    onRetryImage: (String) -> Unit,
    onRemoveImage: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Scaffold(
        topBar = {
            PtlsLightTopBar(title = "发布留言", onBack = onBack, subtitle = poiTitle.ifBlank { null })
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // The label follows state.submitting, but whether the button can be pressed is
                // decided only by state.canSubmit.
                PtlsBrandPillButton(
                    text = if (state.submitting) "发布中" else "发布留言",
                    onClick = onSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.canSubmit,
                )
            }
        },
        containerColor = PtlsColors.secondaryBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            FieldLabel("游玩心得", required = true)
            val shape = RoundedCornerShape(10.dp)
            // Every edit is sent unchanged to onContentChange and the field shows state.content,
            // so any limit or trimming has to come from the view model.
            BasicTextField(
                value = state.content,
                onValueChange = onContentChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .shadow(PtlsElevation.soft, shape)
                    .background(PtlsColors.raisedSurface, shape)
                    .heightIn(min = 120.dp)
                    .padding(horizontal = 13.dp, vertical = 12.dp),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint is drawn only while the text is empty. It sits under inner() in
                        // the same Box, so the cursor and typed text draw on top of it.
                        if (state.content.isEmpty()) {
                            Text(
                                "分享路况、门票、拍照点位、停车经验…帮后来的车友少走弯路",
                                color = PtlsColors.tertiaryText,
                                fontSize = 12.sp,
                            )
                        }
                        inner()
                    }
                },
                textStyle = TextStyle(color = PtlsColors.bodyText, fontSize = 13.sp),
                cursorBrush = SolidColor(PtlsColors.brandGreen),
            )
            // Shows the count from PoiCommentRequest.codePointCount against 200. It only displays
            // the number and does not stop input past 200.
            Text(
                "${PoiCommentRequest.codePointCount(state.content)} / 200",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                color = PtlsColors.tertiaryText,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
            )

            Row(
                modifier = Modifier.padding(top = 14.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                FieldLabel("配图")
                Text("（选填，最多 9 张）", color = PtlsColors.tertiaryText, fontSize = 12.sp)
            }
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Thumbnails follow state.images order, and remove uses image.id, so the same
                // photo is removed even if indexes shift.
                state.images.forEachIndexed { index, image ->
                    PtlsPhotoThumb(
                        model = image.uri,
                        contentDescription = "留言配图第 ${index + 1} 张",
                        onRemove = { onRemoveImage(image.id) },
                    )
                }
                // The add tile is hidden once there are 9 images. For example, with 8 images it
                // still shows, and with 9 it disappears. While submitting it stays visible but
                // disabled.
                if (state.images.size < 9) {
                    PtlsPhotoAddTile(
                        onClick = onPickImage,
                        enabled = !state.submitting,
                    )
                }
            }

            // Adds one status line per image below the grid, using the same 1-based numbering as
            // the thumbnails' content descriptions.
            state.images.forEachIndexed { index, image ->
                val label = when {
                    // Branch order matters: an image still uploading shows the in-progress label
                    // even if remotePath or error is also set. Only a non-uploading image with
                    // remotePath counts as uploaded, and anything else shows its error text or a
                    // default failure label.
                    image.uploading -> "上传中" to PtlsColors.info
                    image.remotePath != null -> "已上传" to PtlsColors.success
                    else -> (image.error ?: "上传失败") to PtlsColors.error
                }
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("第 ${index + 1} 张 · ${label.first}", color = label.second, fontSize = 12.sp)
                    // The retry link depends only on error being non-null, not on which label
                    // branch was chosen above.
                    if (image.error != null) {
                        Text(
                            "重试",
                            color = PtlsColors.brandGreen,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { onRetryImage(image.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared section label. It puts a red " *" after the text when the field is required.
 */
@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    Text(
        buildAnnotatedString {
            append(text)
            if (required) {
                // Only the marker gets the error colour. The label text keeps the secondaryText
                // colour set on the Text.
                withStyle(SpanStyle(color = PtlsColors.error)) { append(" *") }
            }
        },
        color = PtlsColors.secondaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
