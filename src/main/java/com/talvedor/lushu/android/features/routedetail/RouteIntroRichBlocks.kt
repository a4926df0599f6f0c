/*
 * Renders a list of route intro blocks as one vertical Compose column, with a layout chosen per
 * block kind: headings, paragraphs styled segment by segment, bullet and numbered lists, quotes
 * with a gold side bar, images with optional captions, and dividers. Colors come from the route
 * detail palette read from a composition local, and headings and quotes switch on its dark flag.
 * The gap above each block depends on that block and the one before it, so block order changes
 * spacing. Both list kinds go through one private helper that differs only in marker text.
 */
package com.talvedor.lushu.android.features.routedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Blocks are drawn in list order, and an empty list yields an empty column.
 */
@Composable
fun RouteIntroRichBlocks(
    blocks: List<RouteIntroBlock>,
    modifier: Modifier = Modifier,
) {
    // Read once per composition and shared by every branch below for text, accent, surface and
    // border colors.
    val palette = LocalRouteDetailPalette.current

    Column(modifier = modifier) {
        blocks.forEachIndexed { index, block ->
            // More room above headings, less right after them.
            Spacer(
                Modifier.height(
                    when {
                        // The first block gets no top gap, and this case also keeps the
                        // blocks[index - 1] lookup below from reading index -1.
                        index == 0 -> 0.dp
                        // Heading spacing wins over the previous-block rule, so a level 2 heading
                        // right after another heading still gets 22dp, not 9dp; any level other
                        // than 2 gets 16dp.
                        block is RouteIntroBlock.Heading ->
                            if (block.level == 2) 22.dp else 16.dp
                        // For example, a paragraph right after a heading gets 9dp, while a
                        // paragraph after a paragraph gets 12dp.
                        blocks[index - 1] is RouteIntroBlock.Heading -> 9.dp
                        else -> 12.dp
                    },
                ),
            )
            // Tags follow list position, so inserting or removing a block renumbers the tags of
            // every block after it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("route_intro_block_$index"),
            ) {
                when (block) {
                    is RouteIntroBlock.Heading -> Text(
                        text = block.text,
                        color = if (palette.isDark) Color(0xFF7D9CBD) else Color(0xFF1B2B4B),
                        fontSize = if (block.level == 2) 19.sp else 16.sp,
                        fontWeight = if (block.level == 2) FontWeight.Bold else FontWeight.SemiBold,
                        lineHeight = if (block.level == 2) 28.sp else 25.sp,
                    )

                    is RouteIntroBlock.Paragraph -> {
                        // Each segment is appended inside its own span; emphasis gives accent
                        // color plus bold, while bold alone keeps the paragraph color because
                        // Unspecified falls back to the Text color, and a null weight keeps the
                        // base weight.
                        val annotated = buildAnnotatedString {
                            block.segments.forEach { segment ->
                                withStyle(
                                    SpanStyle(
                                        color = if (segment.emphasis) palette.accent else Color.Unspecified,
                                        fontWeight = if (segment.bold || segment.emphasis) FontWeight.Bold else null,
                                    ),
                                ) {
                                    append(segment.text)
                                }
                            }
                        }
                        // secondaryText is the base color that segments without emphasis inherit.
                        Text(
                            text = annotated,
                            color = palette.secondaryText,
                            fontSize = 15.sp,
                            lineHeight = 28.sp,
                        )
                    }

                    is RouteIntroBlock.BulletList -> IntroList(
                        items = block.items,
                        ordered = false,
                        markerColor = Color(0xFFC9A961),
                        textColor = palette.secondaryText,
                    )

                    is RouteIntroBlock.OrderedList -> IntroList(
                        items = block.items,
                        ordered = true,
                        markerColor = Color(0xFFC9A961),
                        textColor = palette.secondaryText,
                    )

                    is RouteIntroBlock.Quote -> Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .clip(
                                RoundedCornerShape(
                                    topEnd = 4.dp,
                                    bottomEnd = 4.dp,
                                ),
                            )
                            .background(
                                if (palette.isDark) {
                                    // Dark themes use the palette's raised surface, while light
                                    // themes use a fixed warm tone.
                                    palette.raisedSurface
                                } else {
                                    // Only the end corners are rounded by the clip above, so the
                                    // side with the bar stays square.
                                    Color(0xFFF3EAD3)
                                },
                            ),
                    ) {
                        // The row's IntrinsicSize.Min height lets this 3dp bar fill exactly the
                        // height of the quote text.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(
                                    Color(0xFFC9A961),
                                ),
                        )
                        // weight(1f) gives the text all width left after the bar, so long quotes
                        // wrap instead of overflowing.
                        Text(
                            text = block.text,
                            modifier = Modifier
                                .weight(1f)
                                .padding(
                                    horizontal = 13.dp,
                                    vertical = 12.dp,
                                ),
                            color = palette.secondaryText,
                            fontSize = 15.sp,
                            lineHeight = 28.sp,
                        )
                    }

                    is RouteIntroBlock.Image -> Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A blank alt, either empty or only whitespace, falls back to a fixed
                        // default description; FillWidth scales the image to the column width and
                        // lets its height follow the aspect ratio.
                        VariantAsyncImage(
                            selection = block.image,
                            contentDescription = block.alt.ifBlank { "行程简介配图" },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(PtlsShapes.medium),
                            contentScale = ContentScale.FillWidth,
                        )
                        // A null caption shows nothing, but an empty string still adds a Text and
                        // the 4dp gap.
                        block.caption?.let { caption ->
                            Text(
                                text = caption,
                                color = palette.tertiaryText,
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // Divider is matched as a single object rather than by type and is drawn as a
                    // 1dp line in the border color.
                    RouteIntroBlock.Divider -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(palette.border),
                    )
                }
            }
        }
    }
}

/**
 * Numbers come from the item index plus one, so the third item shows "3."; the marker shares the
 * 28sp line height with the item so, with top alignment, it lines up with the first line of
 * wrapped text.
 */
@Composable
private fun IntroList(
    items: List<String>,
    ordered: Boolean,
    markerColor: Color,
    textColor: Color,
) {
    // Items are 6dp apart, and an empty list renders an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEachIndexed { index, item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = if (ordered) "${index + 1}." else "•",
                    color = markerColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp,
                )
                Text(
                    text = item,
                    modifier = Modifier.weight(1f),
                    color = textColor,
                    fontSize = 15.sp,
                    lineHeight = 28.sp,
                )
            }
        }
    }
}
