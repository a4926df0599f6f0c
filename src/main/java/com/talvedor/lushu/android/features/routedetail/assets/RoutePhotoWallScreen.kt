package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// Shared chrome of the route asset screens (photo wall, text guide, high-resolution map), written
// from their callers and the lambdas in RouteAssetScreensSlots.

/** A centred spinner filling the given space. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
    }

/** The dark title bar of an asset screen; actions sit at its end. */
@Composable
internal fun AssetTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) =
    Row(
        Modifier.fillMaxWidth().background(PtlsColors.brandPanel).statusBarsPadding().padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("asset_back"), content = RouteAssetScreensSlots.photoWallBackIcon)
        Text(title, Modifier.weight(1f), color = PtlsColors.inverseText, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        actions()
    }

/** A message with retry and back buttons, for a failed or locked asset. */
@Composable
internal fun AssetMessage(message: String, onRetry: (() -> Unit)?, onBack: () -> Unit, modifier: Modifier = Modifier) =
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = PtlsColors.secondaryText, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onRetry?.let { TextButton(onClick = it, content = RouteAssetScreensSlots.photoWallRetryLabel) }
            TextButton(onClick = onBack, content = RouteAssetScreensSlots.photoWallBackLabel)
        }
    }

@Composable
internal fun WaterfallPhoto(photo: RoutePhoto, index: Int, onSelect: () -> Unit) =
    VariantAsyncImage(
        selection = photo.gridImage,
        contentDescription = "线路实拍 ${index + 1}",
        modifier = Modifier.fillMaxWidth().clip(PtlsShapes.medium).clickable(onClick = onSelect).testTag("photo_$index"),
        contentScale = ContentScale.FillWidth,
    )

/** The route's photos as a two-column waterfall; a tap opens them full screen. */
@Composable
fun RoutePhotoWallScreen(guideId: Int, viewModel: PhotoWallViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    LaunchedEffect(guideId) { viewModel.loadFirstPage(guideId) }
    val selected = remember(guideId) { mutableIntStateOf(-1) }
    val title = state.totalCount?.let { "线路实拍 · $it 张" } ?: "线路实拍"
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        AssetTopBar(title, onBack)
        val error = state.error
        when {
            state.photos.isEmpty() && error != null -> AssetMessage(error, viewModel::retry, onBack)
            state.photos.isEmpty() && !state.loading && state.currentPage > 0 ->
                AssetMessage("这条线路还没有实拍照片", null, onBack)
            else -> LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().testTag("photo_wall"),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalItemSpacing = 8.dp,
            ) {
                val photos = state.photos
                val content = PhotoWallItemContent(photos, state, viewModel::loadNextPage, selected)
                items(
                    count = photos.size,
                    key = PhotoWallItemKey({ _, photo -> photo.id }, photos),
                    contentType = PhotoWallItemContentType(photos),
                    span = PhotoWallItemSpan({ _, _ -> StaggeredGridItemSpan.SingleLane }, photos),
                ) { index -> with(content) { invoke(index) } }
                if (state.loading) item(span = StaggeredGridItemSpan.FullLine, content = RouteAssetScreensSlots.loadingCell)
                if (error != null && photos.isNotEmpty()) item(span = StaggeredGridItemSpan.FullLine) {
                    AssetMessage(error, viewModel::retry, onBack)
                }
            }
        }
    }
    if (selected.intValue in state.photos.indices) {
        PhotoViewer(state.photos, selected, onLoadMore = { if (state.canLoadMore) photoWallLoadMore(viewModel::loadNextPage) })
    }
}

/** Full-screen pager over the photos; nearing the end asks for the next page. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotoViewer(photos: List<RoutePhoto>, selected: MutableIntState, onLoadMore: () -> Unit) {
    Dialog(onDismissRequest = PhotoWallSelectAction(-1, selected), properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val pagerState = rememberPagerState(initialPage = selected.intValue) { photos.size }
        LaunchedEffect(pagerState.currentPage, photos.size) { loadMoreIfNearEnd(pagerState, photos, onLoadMore) }
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("photo_viewer")) {
            HorizontalPager(pagerState, Modifier.fillMaxSize(), key = { photos[it].id }) { page ->
                VariantAsyncImage(
                    selection = photos[page].displayImage,
                    contentDescription = "线路实拍 ${page + 1} / ${photos.size}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            Text(
                "${pagerState.currentPage + 1} / ${photos.size}",
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
            IconButton(
                onClick = PhotoWallSelectAction(-1, selected),
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
                content = RouteAssetScreensSlots.closeIcon,
            )
        }
    }
}
