/*
 * Prepares journey POIs for display and draws the compact pieces that show them. Raw points are
 * first cleaned to usable, id-unique entries, and each type code maps to a PoiVisualSpec category.
 * That category drives the filter chips, the thumbnail tint and icon, and the subtitle label. A
 * chosen filter narrows the list, and each card or row is numbered by the point's 1-based position
 * in whichever list the caller passes. Chips and cards take their colors from a JourneyMapPalette,
 * while the loading indicator uses fixed theme colors.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** The category a POI's type code belongs to; unknown codes fall to Other. */
fun journeyPoiCategory(poiType: String): PoiVisualSpec = PoiVisualSpec.fromCode(poiType)

/**
 * The points the journey maps and lists can show: usable coordinates (not the unset 0,0 pair) and
 * one entry per id, since the lists key their rows by id.
 */
fun supportedJourneyPois(points: List<RoutePoiPoint>): List<RoutePoiPoint> =
    points.filter { it.latitude.isFinite() && it.longitude.isFinite() && !(it.latitude == 0.0 && it.longitude == 0.0) }
        .distinctBy { it.id }

/** The categories present among the points, in the fixed filter order. */
fun journeyPoiFilters(points: List<RoutePoiPoint>): List<PoiVisualSpec> {
    // Collects each distinct category once; e.g. points whose types map to scenic, food, scenic
    // give a set of two, however many points share a category.
    val present = points.mapTo(HashSet()) { journeyPoiCategory(it.poiType) }
    // Chip order comes from filterOrder, not from point order, and a category that is present but
    // absent from filterOrder gets no chip.
    return PoiVisualSpec.filterOrder.filter { it in present }
}

/** A null filter keeps every point. */
fun filterJourneyPois(points: List<RoutePoiPoint>, filter: PoiVisualSpec?): List<RoutePoiPoint> =
    if (filter == null) points else points.filter { journeyPoiCategory(it.poiType) == filter }

/** 1-based position of the point in the list it is numbered by; 0 when it is not there. */
fun journeyPoiSequence(points: List<RoutePoiPoint>, point: RoutePoiPoint): Int =
    points.indexOfFirst { it.id == point.id } + 1

/** Category, then the distance label when there is one, e.g. "景点 · 距上点 3.2km". */
fun journeyPoiCardSubtitle(point: RoutePoiPoint, category: PoiVisualSpec, distanceLabel: String?): String =
    listOfNotNull(category.summaryLabel, distanceLabel?.takeIf { it.isNotBlank() }).joinToString(" · ")

/**
 * A POI's picture, or its category icon on a tinted tile when it has none or it fails to load.
 * While the picture loads, an outlined placeholder with the icon shows.
 */
@Composable
fun JourneyPoiThumbnail(
    image: ImageAssetSelection?,
    category: PoiVisualSpec,
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    placeholderIconSize: Dp = 15.dp,
    placeholderCornerRadius: Dp = 9.dp,
    placeholderStrokeWidth: Dp = 3.dp,
) {
    // One tint per category: the tile uses it at 12% alpha, the placeholder border at 30% and the
    // placeholder icon at 60%.
    val tint = Color(category.color)
    // Both flags are keyed to image, so a new image starts over as not loaded and not failed
    // instead of inheriting an earlier failure.
    var loaded by remember(image) { mutableStateOf(false) }
    var failed by remember(image) { mutableStateOf(false) }
    Box(modifier.background(tint.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
        // Once failed, the icon stays for that image; the picture is only tried again when image
        // changes.
        if (image == null || failed) {
            Icon(painterResource(category.iconRes), category.filterLabel, Modifier.size(iconSize), tint = tint)
        } else {
            // The placeholder is composed before the image in the same Box, so it sits beneath it
            // and is removed once onSuccess sets loaded.
            if (!loaded) {
                Box(
                    Modifier.fillMaxSize().border(placeholderStrokeWidth, tint.copy(alpha = 0.3f), RoundedCornerShape(placeholderCornerRadius)),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description here, since the image composed after it already
                    // carries the category label.
                    Icon(painterResource(category.iconRes), null, Modifier.size(placeholderIconSize), tint = tint.copy(alpha = 0.6f))
                }
            }
            // The image is composed even while loading so its callbacks can flip the flags:
            // success drops the placeholder, and error switches the whole tile to the icon branch
            // above.
            VariantAsyncImage(image, category.filterLabel, Modifier.fillMaxSize(), onSuccess = { loaded = true }, onError = { failed = true })
        }
    }
}

/**
 * Fixed-label chip; its selection and click come from the caller, and it draws exactly like a
 * category chip.
 */
@Composable
fun JourneyPoiAllFilterChip(selected: Boolean, palette: JourneyMapPalette, onClick: () -> Unit) {
    JourneyPoiChip("全部", selected, palette, onClick)
}

/**
 * Uses the category's filter label, the same text the thumbnail gives as its content description.
 */
@Composable
fun JourneyPoiFilterChip(item: PoiVisualSpec, selected: Boolean, palette: JourneyMapPalette, onClick: () -> Unit) {
    JourneyPoiChip(item.filterLabel, selected, palette, onClick)
}

/**
 * Shared pill chip: selected means accent fill and border with white text; otherwise the raised
 * surface with the palette border and body text.
 */
@Composable
private fun JourneyPoiChip(label: String, selected: Boolean, palette: JourneyMapPalette, onClick: () -> Unit) {
    // The oversized radius gives fully rounded ends at any chip height.
    val shape = RoundedCornerShape(999.dp)
    // Clip comes before clickable so the press feedback stays inside the pill, and padding comes
    // last so the padded area is filled and tappable.
    Text(
        label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) palette.accent else palette.raisedSurface, shape)
            .border(1.dp, if (selected) palette.accent else palette.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else palette.bodyText,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** Numbered badge drawn at a card's or row's start. */
@Composable
private fun JourneyPoiSequenceBadge(sequence: Int, palette: JourneyMapPalette) {
    // A fixed 20dp circle in the palette accent; the number is centred and kept on one line.
    Box(Modifier.size(20.dp).background(palette.accent, RoundedCornerShape(999.dp)), contentAlignment = Alignment.Center) {
        Text("$sequence", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** The peek card of a POI: number, picture, title and subtitle; a tap calls [onClick]. */
@Composable
fun JourneyPoiCompactCard(
    sequence: Int,
    point: RoutePoiPoint,
    palette: JourneyMapPalette,
    largeTextLayout: Boolean,
    subtitle: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Width is fixed, 180dp or 220dp for large text, where the title may also take two lines; the
    // whole card is the tap target.
    Row(
        modifier = Modifier
            .width(if (largeTextLayout) 220.dp else 180.dp)
            .clip(shape)
            .background(palette.raisedSurface, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JourneyPoiSequenceBadge(sequence, palette)
        // The 9dp clip matches the thumbnail's default placeholder corner radius, so the outline
        // follows the clipped edge.
        JourneyPoiThumbnail(point.listThumbnailImage, journeyPoiCategory(point.poiType), Modifier.size(40.dp).clip(RoundedCornerShape(9.dp)))
        // weight(1f) gives the text whatever width the badge and thumbnail leave, so long titles
        // ellipsize rather than widen the card.
        Column(Modifier.weight(1f)) {
            Text(point.title, color = palette.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = if (largeTextLayout) 2 else 1, overflow = TextOverflow.Ellipsis)
            // The subtitle arrives prebuilt from the caller, unlike the list row, which builds its
            // own from the distance label.
            Text(subtitle, color = palette.tertiaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A POI row of the expanded list: number, picture, title, subtitle and a 「详情」 action. */
@Composable
fun JourneyPoiListRow(
    sequence: Int,
    point: RoutePoiPoint,
    palette: JourneyMapPalette,
    distanceLabel: String?,
    onDetailClick: () -> Unit,
) {
    val category = journeyPoiCategory(point.poiType)
    // No end padding: the 详情 box at the end supplies its own horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.raisedSurface, RoundedCornerShape(12.dp))
            .padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JourneyPoiSequenceBadge(sequence, palette)
        JourneyPoiThumbnail(point.listThumbnailImage, category, Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(point.title, color = palette.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank distance label leaves just the category summary.
            Text(journeyPoiCardSubtitle(point, category, distanceLabel), color = palette.tertiaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only this box is tappable in the row; its minimum 44dp height keeps the tap target tall,
        // and padding after clickable lets the padded area respond.
        Box(
            Modifier.heightIn(min = 44.dp).clickable(onClick = onDetailClick).padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("详情", color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A spinner with a short line of text under it. */
@Composable
fun AppLoadingIndicator(label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Uses fixed theme colors rather than a JourneyMapPalette, so it looks the same on any map
        // palette.
        CircularProgressIndicator(color = PtlsColors.brandGreen)
        Text(label, color = PtlsColors.secondaryText, fontSize = 12.sp)
    }
}
