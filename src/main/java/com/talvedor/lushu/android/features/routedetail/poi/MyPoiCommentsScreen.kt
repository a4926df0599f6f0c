package com.talvedor.lushu.android.features.routedetail.poi

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// The signed-in user's own POI comments, written from the pieces beside it: MyPoiCommentItem and
// its key/type adapters, MyPoiCommentsScreenSlots and the owner-only image read.

private val ownerImageClient by lazy { OkHttpClient() }

/** Lists the user's comments with their review status; reloads when the screen resumes. */
@Composable
fun MyPoiCommentsScreen(viewModel: MyPoiCommentsViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, viewModel) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.load() }
        owner.lifecycle.addObserver(observer)
        MyPoiCommentsObserverDisposable(owner, observer)
    }
    val preview = remember { mutableStateOf<Pair<MyPoiComment, Int>?>(null) }
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = MyPoiCommentsScreenSlots.backText)
            Text("我的留言", Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { viewModel.load() }, content = MyPoiCommentsScreenSlots.refreshText)
        }
        val items = state.items
        LazyColumn(
            Modifier.fillMaxSize().testTag("my_poi_comments"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                count = items.size,
                key = MyPoiCommentKeyAt({ it.id }, items),
                contentType = MyPoiCommentTypeAt(MyPoiCommentNoKey, items),
            ) { index -> MyPoiCommentItem(index, items, preview) }
            val error = state.error
            when {
                state.loading -> item(content = MyPoiCommentsScreenSlots.loadingIndicator)
                error != null -> item {
                    Column {
                        Text(error, color = PtlsColors.secondaryText)
                        TextButton(onClick = { viewModel.load(more = items.isNotEmpty()) }, content = MyPoiCommentsScreenSlots.retryText)
                    }
                }
                items.isEmpty() && state.page > 0 -> item(content = MyPoiCommentsScreenSlots.emptyComments)
                state.page in 1 until state.totalPages -> item {
                    TextButton(onClick = { viewModel.load(more = true) }, content = MyPoiCommentsScreenSlots.loadMoreText)
                }
            }
        }
    }
    preview.value?.let { (comment, index) -> MyPoiCommentPreview(comment, index, preview) }
}

/** One image of the user's comment at a time, with previous and next. */
@Composable
private fun MyPoiCommentPreview(comment: MyPoiComment, index: Int, preview: MutableState<Pair<MyPoiComment, Int>?>) {
    val shown = index.coerceIn(0, comment.images.lastIndex.coerceAtLeast(0))
    Dialog(onDismissRequest = { preview.value = null }) {
        Column(Modifier.background(PtlsColors.pageBackground).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            comment.images.getOrNull(shown)?.let {
                MyPoiCommentImage(comment, it, Modifier.fillMaxWidth().height(360.dp), ContentScale.Fit)
            }
            Row {
                TextButton(onClick = { preview.value = comment to shown - 1 }, enabled = shown > 0, content = MyPoiCommentsScreenSlots.previousText)
                TextButton(onClick = { preview.value = null }, content = MyPoiCommentsScreenSlots.closeText)
                TextButton(onClick = { preview.value = comment to shown + 1 }, enabled = shown < comment.images.lastIndex, content = MyPoiCommentsScreenSlots.nextText)
            }
        }
    }
}

/**
 * The image of the user's own comment, read through the owner-only endpoint with the token held when
 * it was first shown; nothing shows while loading or when the read is refused.
 */
@Composable
internal fun MyPoiCommentImage(comment: MyPoiComment, path: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val context = LocalContext.current.applicationContext
    val bitmap by produceState<ImageBitmap?>(null, comment.id, path) {
        val tokens = TokenStore.shared(context)
        value = withContext(Dispatchers.IO) {
            readMyPoiCommentImage(PoiOwnerImageAccess(ownerImageClient, tokens), path, tokens.readToken())
                .getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    Box(modifier.background(PtlsColors.secondaryBackground)) {
        bitmap?.let { Image(it, "留言配图", Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}
