/*
 * Renders the road-condition screens in Compose: a public notice list, the user's own reports, and
 * one notice's detail with comments. Each public screen collects its view model's state flow,
 * starts a load from a LaunchedEffect, and switches between loading, offline or error with retry,
 * empty and loaded views, using the private helpers at the end of the file. The list and detail
 * screens pass items through a remembered moderation object, keyed by id, timestamp and text, and
 * host its dialogs. The detail screen also keeps a local comment draft, submits it through the
 * view model, and reacts to one-shot messages that it then consumes.
 */
package com.talvedor.lushu.android.features.roadconditions

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.features.moderation.UgcKind
import com.talvedor.lushu.android.features.moderation.UgcModeration
import com.talvedor.lushu.android.features.moderation.UgcModerationDialogs
import com.talvedor.lushu.android.features.moderation.rememberUgcModeration
import com.talvedor.lushu.android.features.moderation.UgcMoreButton
import com.talvedor.lushu.android.features.moderation.UgcTarget
import com.talvedor.lushu.android.ui.components.OfflineEmptyState
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Shows the notice list above a pinned report button; passing a null onReport disables that
 * button, and loggedIn is handed to the moderation helper.
 */
@Composable
fun RoadConditionListScreen(
    viewModel: RoadConditionListViewModel,
    onBack: () -> Unit,
    onItemClick: (String) -> Unit,
    onReport: (() -> Unit)? = null,
    loggedIn: Boolean = false,
) {
    val state by viewModel.state.collectAsState()
    // The Unit key runs the first load once per entry into composition; the retry paths below call
    // load(true) instead of using the default argument.
    LaunchedEffect(Unit) { viewModel.load() }
    val ugc = rememberUgcModeration(UgcKind.ROAD_NOTICE, loggedIn)
    // Hosts the dialogs for the same ugc object that each card's more action calls open on.
    UgcModerationDialogs(ugc)
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        RoadHeader("路况须知", onBack)
        // The weight gives this box only the height left after the header and the bottom bar, so
        // the report button stays at the bottom whatever the list state.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (val current = state) {
                RoadConditionListState.Loading -> RoadLoading()
                is RoadConditionListState.Failed -> if (current.isOffline) OfflineEmptyState(onRetry = { viewModel.load(true) }) else RoadError(
                    current.message
                ) { viewModel.load(true) }

                is RoadConditionListState.Loaded -> {
                    // The key here is built from id, updatedAt and title, the same expression used
                    // for the UgcTarget below, so a change to one must be made to both; an empty
                    // result shows the empty message.
                    val list = ugc.visible(current.items) { UgcModeration.itemKey(it.id, it.updatedAt, it.title) }
                    if (list.isEmpty()) RoadEmpty("暂无路况须知") else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 9.dp, bottom = 15.dp)) {
                        // LazyColumn keys must be unique, so two items with the same id would
                        // break the list; the target passes the key, content, updatedAt and null.
                        items(list, key = { it.id }) { item -> RoadConditionCard(item, { ugc.open(UgcTarget(UgcModeration.itemKey(item.id, item.updatedAt, item.title), item.content, item.updatedAt, null)) }) { onItemClick(item.id) } }
                    }
                }
            }
        }
        // navigationBarsPadding keeps the report button above the system navigation bar.
        Column(Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Enabled only when onReport is non-null, so the safe call is never reached with null
            // through a click.
            PtlsBrandPillButton("我要上报路况", { onReport?.invoke() }, Modifier.fillMaxWidth(), onReport != null, PtlsFinalIcon.MapReport)
        }
    }
}

/**
 * A tap opens the notice, while a long press and the more button both call onMore. The outer
 * padding acts as the card's margin and the inner padding, applied after combinedClickable, insets
 * the content, so the whole card surface responds to touch; the shadow uses clip = false so it
 * draws outside the shape.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RoadConditionCard(
    item: RoadConditionItem,
    onMore: () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .shadow(PtlsElevation.soft, PtlsShapes.large, clip = false)
            .background(PtlsColors.secondaryBackground, PtlsShapes.large)
            .combinedClickable(onClick = onClick, onLongClick = onMore)
            .padding(start = 14.dp, top = 13.dp, end = 4.dp, bottom = 13.dp),
        Arrangement.spacedBy(10.dp),
        Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, color = PtlsColors.bodyText, style = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp))
            // Blank content is left out rather than shown as an empty line, and longer content is
            // cut to two lines with an ellipsis.
            if (item.content.isNotBlank()) Text(item.content, color = PtlsColors.tertiaryText, maxLines = 2, overflow = TextOverflow.Ellipsis, style = androidx.compose.ui.text.TextStyle(fontSize = 12.sp, lineHeight = 19.sp))
            // A blank timestamp is omitted as well.
            if (item.updatedAt.isNotBlank()) Text(item.updatedAt, color = Color(0xFFA79F92), fontSize = 12.sp)
        }
        UgcMoreButton(onMore)
    }
}

/**
 * Lists the user's own reports, with no moderation step and no bottom action.
 */
@Composable
fun MyRoadReportsScreen(
    viewModel: MyRoadReportsViewModel,
    onBack: () -> Unit,
    onItemClick: (String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    LaunchedEffect(Unit) { viewModel.load() }
    Column(Modifier.fillMaxSize()) {
        RoadHeader("我的上报", onBack)
        when (val current = state) {
            MyRoadReportsState.Loading -> RoadLoading()
            is MyRoadReportsState.Failed -> if (current.isOffline) OfflineEmptyState(onRetry = { viewModel.load(true) }) else RoadError(current.message) { viewModel.load(true) }
            is MyRoadReportsState.Loaded -> if (current.items.isEmpty()) RoadEmpty("暂无上报记录") else LazyColumn(Modifier.fillMaxSize()) {
                // Built inside the LazyColumn builder, so it is recreated whenever the builder
                // runs; rows are addressed by index and keyed by each item's id.
                val content = RoadReportItemContent(current.items, onItemClick)
                items(current.items.size, key = { current.items[it].id }) { index -> with(content) { Content(index) } }
            }
        }
    }
}

@Composable
fun RoadConditionDetailScreen(
    id: String,
    loggedIn: Boolean,
    viewModel: RoadConditionDetailViewModel,
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The dialog flag and the draft use remember, not rememberSaveable, so both reset when the
    // activity is recreated.
    var showComment by remember { mutableStateOf(false) }
    var comment by remember { mutableStateOf("") }
    val ugc = rememberUgcModeration(UgcKind.ROAD_COMMENT, loggedIn)
    UgcModerationDialogs(ugc)
    // Keyed on id, so navigating to another notice with this screen still shown reloads it.
    LaunchedEffect(id) { viewModel.load(id) }
    // Keyed on the message: a message starting with 感谢 closes the dialog and clears the draft.
    // consumeMessage then resets it, so a later message with identical text changes the key again
    // and fires once more.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            if (it.startsWith("感谢")) { comment = ""; showComment = false }
            viewModel.consumeMessage()
        }
    }
    Column(Modifier.fillMaxSize()) {
        RoadHeader("路况详情", onBack)
        // The full-screen loading and error views appear only while no item exists; once an item
        // is loaded, a later reload or error keeps showing the item.
        if (state.loading && state.item == null) RoadLoading() else if (state.error != null && state.item == null) {
            // The non-null assertion relies on the state.error check in the condition above.
            if (state.isOffline) OfflineEmptyState(onRetry = { viewModel.load(id, true) }) else RoadError(state.error!!) { viewModel.load(id, true) }
        } else state.item?.let { item ->
            LazyColumn(Modifier.weight(1f)) {
                item {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.title, color = PtlsColors.bodyText, style = MaterialTheme.typography.headlineSmall)
                        Text(item.updatedAt, color = PtlsColors.secondaryText)
                        Text(item.content, color = PtlsColors.bodyText)
                    }
                }
                // The image section is added only when imageURL is non-null.
                item.imageURL?.let { image ->
                    item {
                        Text("路况配图", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                        AsyncImage(image, "路况配图", Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground), contentScale = ContentScale.FillWidth)
                    }
                }
                // Comments are keyed by id, createdAt and content, unlike notices, which use
                // updatedAt and title.
                val visibleComments = ugc.visible(item.comments) { UgcModeration.itemKey(it.id, it.createdAt, it.content) }
                if (visibleComments.isNotEmpty()) {
                    item { Text("评论", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge) }
                    items(visibleComments, key = { it.id }) { comment ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            AsyncImage(
                                model = comment.avatarURL,
                                contentDescription = "头像",
                                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFF0F0F0)),
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(comment.nickname, color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall)
                                Text(comment.content, color = PtlsColors.bodyText)
                            }
                            // Remembered on ugc, comment and id, so a new opener is built only
                            // when one of them changes.
                            UgcMoreButton(remember(ugc, comment, id) { RoadConditionReportOpener(ugc, comment, id) })
                        }
                    }
                }
            }
            // Sits below the LazyColumn, which takes the remaining height. A logged-out user is
            // sent to onLoginRequired instead of opening the dialog.
            Button({ if (loggedIn) showComment = true else onLoginRequired() }, Modifier.fillMaxWidth().padding(16.dp)) { Text(if (loggedIn) "发布评论" else "登录后评论") }
        }
    }
    // While submitting, both a dismissal and the cancel button are blocked, so the dialog cannot
    // close on a request still in flight. The confirm button sends the draft exactly as typed.
    if (showComment) AlertDialog(
        onDismissRequest = { if (!state.submitting) showComment = false },
        confirmButton = { TextButton({ viewModel.submitComment(id, comment) }, enabled = !state.submitting) { Text(if (state.submitting) "提交中" else "确定") } },
        dismissButton = { TextButton({ showComment = false }, enabled = !state.submitting) { Text("取消") } },
        title = { Text("发布评论") },
        text = { OutlinedTextField(comment, { if (it.length <= 100) comment = it }, placeholder = { Text("请输入评论内容") }, minLines = 4, maxLines = 6) },
    )
}

/**
 * The shared top bar, with a back icon that calls onBack.
 */
@Composable
private fun RoadHeader(title: String, onBack: () -> Unit) {
    PtlsTopBar(title, leading = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } })
}

@Composable
private fun RoadLoading() {
    // Fills the space it is given and centres the brand-coloured spinner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
    }
}

@Composable
private fun RoadError(message: String, onRetry: () -> Unit) {
    // Centres the failure message above a retry button.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = PtlsColors.secondaryText)
        Button(onRetry, Modifier.padding(top = 10.dp)) { Text("重试") }
    }
}

@Composable
private fun RoadEmpty(message: String) {
    // Centres a placeholder message for empty results.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = PtlsColors.secondaryText)
    }
}
