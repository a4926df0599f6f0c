/*
 * Shows one listing's detail from the view model's state flow and, for activities, works out the
 * sign-up button and the data passed to the sign-up page. Loading starts from an effect keyed on
 * id and kind. The header, spinner, failure text with retry and loaded body all follow the current
 * UiState. The loaded body is a lazy column of cover, text facts, tag row and detail images, and
 * its tag and image rows come from ListingDetailLabelItem and ListingDetailImageItem. The image
 * rows receive the same sliceFailed state that decides whether a notice row appears above them.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The sign-up button for an activity: only a recruiting activity takes sign-ups. */
internal fun activitySignupButton(detail: ListingDetailData): ActivitySignupButtonState =
    when (ActivityStatusPolicy.resolve(detail.startDate, detail.endDate)) {
        // The when has no else branch, so ActivityStatus has exactly these three values, and a new
        // one must get a button state here before this compiles; the result depends only on the
        // two dates given to ActivityStatusPolicy.resolve.
        ActivityStatus.Recruiting -> ActivitySignupButtonState("立即报名", true)
        ActivityStatus.Ongoing -> ActivitySignupButtonState("活动进行中", false)
        ActivityStatus.Finished -> ActivitySignupButtonState("活动已结束", false)
    }

/** What the sign-up page shows of the activity: its title, dates and how many have signed up. */
internal fun activitySignupLaunch(id: Long, detail: ListingDetailData) = ActivitySignupLaunch(
    activityId = id,
    activityTitle = detail.title,
    dateRangeText = listOf(detail.startDate, detail.endDate).filter { it.isNotBlank() }.joinToString(" ~ "),
    progressText = detail.applicantCount?.let { count -> detail.capacity?.let { "$count/$it" } ?: "$count" }.orEmpty(),
)

/**
 * Detail of one listing, the screen behind `activityDetail/{id}`: what the view model loaded, with
 * retry on failure and, for activities, the sign-up button.
 */
@Composable
fun ListingDetailScreen(
    id: Long,
    kind: ListingKind,
    viewModel: ListingDetailViewModel,
    onBack: () -> Unit,
    onSignup: (ActivitySignupLaunch) -> Unit,
) {
    // collectAsState recomposes the screen each time the view model publishes a new UiState.
    val state by viewModel.state.collectAsState()
    // The effect is keyed on id and kind, so loading runs again when either changes; this call
    // passes no force flag, unlike the retry button.
    LaunchedEffect(id, kind) { viewModel.load(id, kind) }
    // Remembered per id, so opening another listing starts with the notice hidden; it is kept as a
    // MutableState object so it can be handed to ListingDetailImageItem as is.
    val sliceFailed = remember(id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("返回") }
            // as? yields null for Loading and Failed, so the header falls back to a fixed label
            // until the detail has loaded.
            Text((state as? ListingDetailViewModel.UiState.Loaded)?.detail?.title ?: "详情", fontWeight = FontWeight.Bold)
        }
        // The when matches on a captured local because state is a delegated property, which Kotlin
        // will not smart cast to Failed or Loaded.
        when (val current = state) {
            ListingDetailViewModel.UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is ListingDetailViewModel.UiState.Failed -> Column(Modifier.padding(16.dp)) {
                Text(current.message)
                // Retry passes force = true, which the initial load in the effect above does not.
                TextButton({ viewModel.load(id, kind, force = true) }) { Text("重试") }
            }
            is ListingDetailViewModel.UiState.Loaded -> {
                val detail = current.detail
                // weight(1f) gives the list only the height left in the column, so the sign-up
                // button after it keeps its place at the bottom instead of being pushed off
                // screen.
                LazyColumn(Modifier.weight(1f).testTag("listing_detail"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        // A fixed 220dp height with Crop fills the full width and trims the cover
                        // instead of letterboxing it.
                        AsyncImage(detail.coverURL, null, Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Crop)
                    }
                    item {
                        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(detail.title, style = MaterialTheme.typography.titleLarge)
                            if (detail.subtitle.isNotBlank()) Text(detail.subtitle)
                            // Each fact is destructured into a label and a value and shown as one
                            // line joined by a full-width colon.
                            detail.facts.forEach { (label, value) -> Text("$label：$value") }
                            // A null notes value composes nothing.
                            detail.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // With no tags the whole item is left out, so no empty row adds an extra 8dp
                    // gap.
                    if (detail.tags.isNotEmpty()) item {
                        val label = ListingDetailLabelItem(detail.tags)
                        LazyRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each call passes the LazyRow item scope and the tag index to the
                            // label item built from the tag list.
                            items(detail.tags.size) { index -> label(this, index) }
                        }
                    }
                    // The notice is a separate item placed before the images, so it appears only
                    // once sliceFailed is true and then stays for this id.
                    if (sliceFailed.value) item { Text("详情图有一部分未显示，请返回后重新打开", Modifier.padding(16.dp)) }
                    val image = ListingDetailImageItem(detail.detailImageURLs, detail, sliceFailed)
                    // One row per detail image URL; each call gets the item scope and the index,
                    // while the whole detail and sliceFailed were given when the row item was
                    // built.
                    items(detail.detailImageURLs.size) { index -> image(this, index) }
                }
                // Only activities get the sign-up button; other kinds show the list alone.
                if (kind == ListingKind.Activity) {
                    val button = activitySignupButton(detail)
                    // The launch data is built at tap time from the current id and detail, and a
                    // disabled button never calls onSignup.
                    Button(
                        onClick = { onSignup(activitySignupLaunch(id, detail)) },
                        enabled = button.enabled,
                        modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("activity_signup"),
                    ) { Text(button.text) }
                }
            }
        }
    }
}
