/*
 * Turns map annotations and a few plain values into ARGB marker bitmaps and wraps each one in an
 * AMap BitmapDescriptor with a fractional anchor. The markers include photo pins, expanded POI
 * cards, stacked clusters, start and end anchors, day pins, branch chips and dots, plan-editor
 * circles, candidate pins, region bubbles and route dots. Each public builder first builds a
 * string key from the inputs that change its pixels, with the night flag wherever colours depend
 * on it. On a hit it returns the cached RenderedPoiMarker; otherwise it draws the bitmap and
 * stores the result. Private helpers draw the shared pieces (photo discs, rings, tails, badges,
 * label chips and tinted icons), and every size goes through dp() and the display density read at
 * construction. The factory instance owns one cache, and clear() recycles all of its descriptors
 * and then empties it.
 */
package com.talvedor.lushu.android.core.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.core.content.ContextCompat
import androidx.core.graphics.PathParser
import androidx.core.graphics.drawable.DrawableCompat

import com.amap.api.maps.model.BitmapDescriptorFactory

import kotlin.math.ceil
import kotlin.math.max

/** Generates cached POI marker bitmaps for the map. */
class PoiMarkerBitmapFactory(
    context: Context,
    private val isNight: Boolean = context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
) {
    /**
     * Holds the application context instead of the caller's, so a long-lived factory does not keep
     * an activity reachable; drawIcon resolves icon drawables through it.
     */
    private val appContext = context.applicationContext
    /**
     * Pixels per dp, read once when the factory is built; dp() multiplies by it, so later density
     * changes do not affect newly drawn bitmaps.
     */
    private val density = appContext.resources.displayMetrics.density
    /**
     * Shared by every builder. It is an LruCache keyed by strings and limited to 12 MiB, measured
     * as each marker bitmap's byte count, or width × height × 4 when the descriptor exposes no
     * bitmap.
     */
    private val cache = PoiMarkerCache()

    /** Generates a compact marker, or the expanded card. */
    fun poi(
        annotation: MapAnnotation,
        source: Bitmap?,
        showSequence: Boolean,
        showLabel: Boolean,
        placement: MapLabelPlacement = MapLabelPlacement.Default,
        loading: Boolean = false,
    ): RenderedPoiMarker? {
        // A missing poiType, or a code that PoiVisualSpec.fromCode does not resolve, yields null,
        // so callers get no marker at all for that annotation.
        val spec = annotation.poiType
            ?.let { PoiVisualSpec.fromCode(it) } ?: return null

        // A sequence is kept only when requested and positive; zero or negative values become null
        // and are keyed as 0, exactly like no sequence.
        val sequence = annotation.sequence?.takeIf { showSequence && it > 0 }
        // Expanded annotations get no side label because the card draws the title itself. mapLabel
        // may also return null, and any label is cut to MAX_LABEL_CHARS (40) characters before
        // wrapping.
        val label = if (showLabel && !annotation.expanded) {
            spec.mapLabel(
                title = annotation.title.trim(),
                forceLabel = annotation.forcePoiLabel,
            )?.take(MAX_LABEL_CHARS)
        } else {
            null
        }
        // With no label and no card there is nothing to place, so placement is forced to Hidden
        // and equivalent requests collapse onto one key. An expanded annotation keeps the caller's
        // placement, and passing Hidden there selects the compact pin below.
        val effectivePlacement = if (annotation.expanded || label != null) {
            placement
        } else {
            MapLabelPlacement.Hidden
        }

        // Identifies the photo for the key: the content hash first, then the initial URL, then the
        // annotation id, else an empty string. The key records only whether a bitmap was given,
        // not which one, so another bitmap under the same identifier returns the earlier marker.
        val contentId = annotation.photoImage?.let { it.contentHash ?: it.initialUrl }
            ?: annotation.id.orEmpty()
        // Joins with "|" the values that change the drawing, including title and description,
        // which only the expanded card draws, and the placement after the Hidden override.
        val key = listOf(
            "poi",
            spec.code,
            contentId,
            source != null,
            loading,
            annotation.selected,
            annotation.expanded,
            label.orEmpty(),
            annotation.title,
            annotation.description,
            sequence ?: 0,
            effectivePlacement,
            isNight,
        ).joinToString("|")
        // A hit returns the very same RenderedPoiMarker instance, so all callers asking with the
        // same key share one descriptor.
        cache.get(key)?.let { return it }

        // The card is drawn only for expanded annotations with a visible placement; everything
        // else, including expanded annotations with Hidden, gets the compact photo pin.
        val marker = if (annotation.expanded && effectivePlacement != MapLabelPlacement.Hidden) {
            renderExpanded(annotation, spec, source, effectivePlacement, loading)
        } else {
            renderCompact(
                annotation,
                spec,
                source,
                label,
                sequence,
                effectivePlacement,
                loading,
            )
        }
        put(key, marker)
        return marker
    }

    /** Generates one stacked cover for two or more POIs. */
    fun cluster(
        count: Int,
        representative: MapAnnotation,
        source: Bitmap?,
        loading: Boolean = false,
    ): RenderedPoiMarker {
        // A count below two is drawn and keyed as two. For example, a count of 1 or 0 still shows
        // a two-item stack.
        val clusterCount = count.coerceAtLeast(2)
        // Uses the same photo-identity fallback as poi(): hash, then URL, then id, then empty.
        val contentId = representative.photoImage
            ?.let { it.contentHash ?: it.initialUrl }
            ?: representative.id.orEmpty()
        // Keys carry the clamped count, photo identity, whether a bitmap was supplied, loading
        // state and night mode.
        val key = "cluster|$clusterCount|$contentId|${source != null}|$loading|$isNight"
        cache.get(key)?.let { return it }

        val marker = renderCluster(clusterCount, representative, source, loading)
        put(key, marker)
        return marker
    }

    /** Generates a titled focus pin for an elevation point. */
    fun elevationFocus(title: String): RenderedPoiMarker {
        val key = "elevation|$title|$isNight"
        cache.get(key)?.let { return it }

        // The text colour and the card fill below use opposite members of the same pair in each
        // mode, so the title contrasts with the card by day and by night.
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) CREAM else BRAND_900
            textSize = dp(16f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Width is at least 152 dp and otherwise grows to the title width plus 16 dp on each side.
        // For example, at density 2 a 360 px title gives max(304, 424) = 424 px.
        val width = max(dp(152f), ceil(text.measureText(title) + dp(32f)).toInt())
        val height = dp(84f)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = width / 2f
        // The card is inset 3 dp on the left, top and right for its shadow and ends 49 dp down;
        // the stem and target fill the rest of the 84 dp bitmap.
        val card = RectF(
            dp(3f).toFloat(),
            dp(3f).toFloat(),
            width - dp(3f).toFloat(),
            dp(49f).toFloat(),
        )
        val cardRadius = dp(14f).toFloat()
        // The shadowed fill is drawn first and the outline second on the same rectangle, so the
        // stroke stays crisp above the shadow.
        canvas.drawRoundRect(
            card,
            cardRadius,
            cardRadius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) BRAND_900 else CREAM
                setShadowLayer(dp(3f).toFloat(), 0f, dp(2f).toFloat(), 0x4D14211D)
            },
        )
        canvas.drawRoundRect(
            card,
            cardRadius,
            cardRadius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) BRAND_300 else BRAND_500
                style = Paint.Style.STROKE
                strokeWidth = dp(1.5f).toFloat()
            },
        )
        // Baseline is the card centre minus half of (descent + ascent). Ascent is negative, so
        // this centres the glyph box vertically; most centred text in this file uses the same
        // formula.
        canvas.drawText(
            title,
            centerX,
            card.centerY() - (text.descent() + text.ascent()) / 2f,
            text,
        )

        // The focus point sits 68 dp down. The stem runs from the card bottom to it, and anchorV
        // is this y over the height, about 68/84 ≈ 0.81 at any density apart from rounding.
        val anchorY = dp(68f).toFloat()
        canvas.drawLine(
            centerX,
            card.bottom,
            centerX,
            anchorY,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) BRAND_300 else BRAND_500
                strokeWidth = dp(2f).toFloat()
            },
        )
        // Three concentric shapes form the target: a 13 dp backing disc, a 10 dp ring with a 3 dp
        // stroke, and a 4 dp centre dot.
        canvas.drawCircle(
            centerX,
            anchorY,
            dp(13f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (isNight) BRAND_900 else CREAM },
        )
        canvas.drawCircle(
            centerX,
            anchorY,
            dp(10f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) BRAND_300 else BRAND_500
                style = Paint.Style.STROKE
                strokeWidth = dp(3f).toFloat()
            },
        )
        canvas.drawCircle(
            centerX,
            anchorY,
            dp(4f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) BRAND_300 else BRAND_500
            },
        )
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        // Anchoring at the target centre, not the card, puts the focus point exactly on the map
        // coordinate while the card floats above it.
        return RenderedPoiMarker(
            descriptor = descriptor,
            anchorU = 0.5f,
            anchorV = anchorY / height,
        ).also { put(key, it) }
    }

    /** Generates the start or end anchor marker. */
    fun anchor(kind: MapAnnotation.Kind): RenderedPoiMarker? {
        // Only START and END have an anchor marker; any other kind returns null before the cache
        // is read.
        if (kind != MapAnnotation.Kind.START && kind != MapAnnotation.Kind.END) return null
        val key = "anchor|$kind|$isNight"
        cache.get(key)?.let { return it }

        // A 36 dp bitmap around a 15 dp disc leaves 3 dp on each side for the shadow and the half
        // of the 2.5 dp ring that lies outside the disc.
        val size = dp(36f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val radius = dp(15f).toFloat()
        // The fill is BRAND_500 for start and BRAND_DARK for end in both modes; only the ring
        // colour follows night mode.
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (kind == MapAnnotation.Kind.START) BRAND_500 else BRAND_DARK
                setShadowLayer(dp(5f).toFloat(), 0f, dp(2f).toFloat(), 0x4D14211D)
            },
        )
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_RING else CREAM
                style = Paint.Style.STROKE
                strokeWidth = dp(2.5f).toFloat()
            },
        )
        if (kind == MapAnnotation.Kind.START) {
            // Start draws one fixed bold white character centred on the disc. The two throwaway
            // paints only supply ascent and descent at the same 12 dp bold size for the centring
            // formula.
            canvas.drawText(
                "起",
                center,
                center - (Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = dp(12f).toFloat()
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }.descent() + Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = dp(12f).toFloat()
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }.ascent()) / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = dp(12f).toFloat()
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                },
            )
        } else {
            // End strokes the MAP_END_FLAG_PATHS outlines through drawGridGlyph, fitted into a 17
            // dp square centred on the disc.
            drawGridGlyph(
                canvas = canvas,
                paths = MAP_END_FLAG_PATHS,
                centerX = center,
                centerY = center,
                size = dp(17f).toFloat(),
                color = Color.WHITE,
            )
        }
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        return RenderedPoiMarker(
            descriptor = descriptor,
            anchorU = 0.5f,
            anchorV = 0.5f,
        ).also { put(key, it) }
    }

    /** Generates a numbered day pin. */
    fun dayPin(dayNumber: Int): RenderedPoiMarker {
        // Day numbers below 1 are drawn, keyed and coloured as day 1.
        val day = dayNumber.coerceAtLeast(1)
        val key = "day|$day|$isNight"
        cache.get(key)?.let { return it }

        val size = dp(36f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val radius = dp(15f).toFloat()
        val borderWidth = dp(3f).toFloat()
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                setShadowLayer(dp(5f).toFloat(), 0f, dp(2f).toFloat(), 0x4D14211D)
            },
        )
        // The ring is drawn at radius − borderWidth/2 so its 3 dp stroke lies wholly inside the
        // white disc. At density 2 the ring is centred at 27 px and spans 24–30 px of a 30 px
        // disc.
        canvas.drawCircle(
            center,
            center,
            radius - borderWidth / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = RouteGroupPalette.color(day)
                style = Paint.Style.STROKE
                strokeWidth = borderWidth
            },
        )
        // Days of 10 and above use 12 dp text instead of 13 dp so two digits fit inside the ring.
        val textSize = dp(if (day >= 10) 12f else 13f).toFloat()
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND_900
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(
            day.toString(),
            center,
            center - (text.ascent() + text.descent()) / 2f,
            text,
        )
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        return RenderedPoiMarker(
            descriptor = descriptor,
            anchorU = 0.5f,
            anchorV = 0.5f,
        ).also { put(key, it) }
    }

    /** Generates a group-colored branch label chip. */
    fun branchLabel(
        groupNumber: Int,
        title: String,
    ): RenderedPoiMarker {
        // Group numbers below 1 become 1 for both the colour and the key.
        val group = groupNumber.coerceAtLeast(1)
        // A blank title falls back to a fixed default label, so the chip text is never empty.
        val label = title.trim().ifEmpty { "小众玩法" }
        val key = "branch|$group|$label|$isNight"
        cache.get(key)?.let { return it }

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) CREAM else TEXT_PRIMARY
            textSize = dp(12f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Text wider than 132 dp is cut with an ellipsis, and the chip width then follows the
        // visible text.
        val visible = ellipsize(label, text, dp(132f).toFloat())
        val marker = dp(8f)
        val iconSpace = dp(9f)
        val gap = dp(5f)
        val height = dp(24f)
        val quarter = dp(4f)
        val bottomSpace = dp(6f)
        // Content is the left pad, dot, gap, text and a right pad equal to the left one. At
        // density 2 with 100 px of text: 18·2 + 16 + 10 + 100 = 162 px, plus 8 px margins on both
        // sides gives 178 px.
        val contentWidth =
            iconSpace * 2 + marker + gap + ceil(text.measureText(visible)).toInt()
        val width = contentWidth + quarter * 2
        // Height adds the 4 dp margin above and below the 24 dp chip plus 6 dp under it for the
        // downward shadow. anchorV = 1 therefore points at the bitmap bottom, 10 dp below the chip
        // itself.
        val bitmap = Bitmap.createBitmap(width, height + quarter * 2 + bottomSpace, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val chip = RectF(
            quarter.toFloat(),
            quarter.toFloat(),
            (width - quarter).toFloat(),
            (quarter + height).toFloat(),
        )
        // Corner radius is half the chip height, which gives fully rounded ends.
        canvas.drawRoundRect(
            chip,
            height / 2f,
            height / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_CARD else CREAM
                setShadowLayer(dp(3f).toFloat(), 0f, dp(1f).toFloat(), 0x4D14211D)
            },
        )
        // The group dot sits iconSpace in from the chip's left edge and is centred vertically; the
        // text starts after the dot plus the gap.
        canvas.drawCircle(
            chip.left + iconSpace + marker / 2f,
            chip.centerY(),
            marker / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = RouteGroupPalette.color(group)
            },
        )
        canvas.drawText(
            visible,
            chip.left + iconSpace + marker + gap,
            chip.centerY() - (text.descent() + text.ascent()) / 2f,
            text,
        )
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = 1f,
        ).also { put(key, it) }
    }

    /** Generates a small group-colored branch dot. */
    fun branchDot(groupNumber: Int): RenderedPoiMarker {
        // Group numbers below 1 become 1 for both colour and key.
        val group = groupNumber.coerceAtLeast(1)
        val key = "branch-dot|$group|$isNight"
        cache.get(key)?.let { return it }

        val size = dp(22f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        // A halo of 8 dp radius lies under the 6 dp group-coloured dot; the 22 dp bitmap leaves 3
        // dp around the halo for the shadow.
        canvas.drawCircle(
            center,
            center,
            dp(6f).toFloat() + dp(2f),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_CARD else Color.WHITE
                setShadowLayer(dp(3f).toFloat(), 0f, dp(1f).toFloat(), 0x4D14211D)
            },
        )
        canvas.drawCircle(
            center,
            center,
            dp(6f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RouteGroupPalette.color(group) },
        )
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = 0.5f,
        ).also { put(key, it) }
    }

    /** Generates a small POI title chip with a pointer below it. */
    fun poiNameChip(
        spec: PoiVisualSpec,
        title: String,
    ): RenderedPoiMarker {
        // An empty title falls back to the spec's filter label. The key has no night flag because
        // every colour in this chip is fixed.
        val label = title.trim().ifEmpty { spec.filterLabel }
        val key = "nchip|${spec.code}|$label"
        cache.get(key)?.let { return it }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = dp(11f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Labels wider than 104 dp are ellipsized before the chip is measured.
        val visible = ellipsize(label, text, dp(104f).toFloat())

        val markerSize = dp(7f)
        val padding = dp(10f)
        val gap = dp(5f)
        val pointerHeight = dp(5f)
        // Chip height is the font's line height (descent − ascent), rounded up, plus 4 dp above
        // and 4 dp below.
        val height = ceil(text.descent() - text.ascent()).toInt() + dp(4f) * 2
        val width = padding * 2 + markerSize + gap + ceil(text.measureText(visible)).toInt()
        // The extra pointerHeight rows under the chip hold the tail triangle.
        val bitmap = Bitmap.createBitmap(width, height + pointerHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val oval = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(
            oval,
            height / 2f,
            height / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEB121A16.toInt() },
        )
        // Insetting by half a pixel keeps the 1 px stroke fully inside the bitmap, so it is not
        // clipped at the edges.
        oval.inset(0.5f, 0.5f)
        canvas.drawRoundRect(
            oval,
            height / 2f,
            height / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x29FFFDF8
                style = Paint.Style.STROKE
                strokeWidth = 1f
            },
        )
        canvas.drawCircle(
            padding + markerSize / 2f,
            height / 2f,
            markerSize / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = spec.color },
        )
        canvas.drawText(
            visible,
            (padding + markerSize + gap).toFloat(),
            height / 2f - (text.ascent() + text.descent()) / 2f,
            text,
        )
        // The tail is a triangle 2 × pointerHeight wide on the chip's bottom edge, with its tip on
        // the bitmap's bottom row, which anchorV = 1 pins to the coordinate.
        val tail = Path().apply {
            moveTo(width / 2f - pointerHeight, height.toFloat())
            lineTo(width / 2f + pointerHeight, height.toFloat())
            lineTo(width / 2f, (height + pointerHeight).toFloat())
            close()
        }
        canvas.drawPath(tail, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEB121A16.toInt() })
        return RenderedPoiMarker(
            BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = 1f,
        ).also { put(key, it) }
    }

    /** Generates the plan editor marker for an annotation. */
    fun planEditorMarker(annotation: MapAnnotation): RenderedPoiMarker {
        // The key covers kind, sequence, day number and poiType, the annotation fields
        // planEditorBitmap reads, plus night mode.
        val key = "plan4|${annotation.kind}|${annotation.sequence}|${annotation.dayNumber}" +
            "|${annotation.poiType}|$isNight"
        cache.get(key)?.let { return it }

        val descriptor = BitmapDescriptorFactory.fromBitmap(planEditorBitmap(annotation))
        return RenderedPoiMarker(descriptor, anchorU = 0.5f, anchorV = 0.5f).also { put(key, it) }
    }

    /**
     * Draws a new 44 dp bitmap on each call with no caching; planEditorMarker wraps it in a cached
     * descriptor.
     */
    internal fun planEditorBitmap(annotation: MapAnnotation): Bitmap {
        val size = dp(44f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val day = annotation.kind == MapAnnotation.Kind.DAY
        val candidate = annotation.kind == MapAnnotation.Kind.CANDIDATE
        val pendingStop = annotation.kind == MapAnnotation.Kind.PENDING_STOP
        // Radius by kind: day 15 dp, candidate 6.5 dp, pending stop 6 dp, and 14 dp for any other
        // kind.
        val radius = dp(
            when {
                day -> 15f
                candidate -> 6.5f
                pendingStop -> 6f
                else -> 14f
            },
        ).toFloat()
        // The fill is white for pending stops, one fixed tint for candidates and another for every
        // other kind.
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (pendingStop) Color.WHITE else if (candidate) 0xFFE3EEE8.toInt() else 0xFFFBF7EF.toInt()
            },
        )
        // The outline sits 1 dp inside the fill edge. Day markers use their day's palette colour
        // (day 1 when dayNumber is null) with a 3 dp stroke; all other kinds use BRAND_DARK at 1.5
        // dp.
        canvas.drawCircle(
            center,
            center,
            radius - dp(1f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (day) {
                    RouteGroupPalette.color(annotation.dayNumber ?: 1)
                } else {
                    BRAND_DARK
                }
                style = Paint.Style.STROKE
                strokeWidth = dp(if (day) 3f else 1.5f).toFloat()
            },
        )
        // Candidates and pending stops stay plain circles with no glyph or number.
        if (!candidate && !pendingStop) {
            // A non-day marker whose poiType resolves to Stay shows the Stay icon and returns
            // early, so any sequence number is not drawn.
            if (!day && annotation.poiType?.let { PoiVisualSpec.fromCode(it) } == PoiVisualSpec.Stay) {
                drawIcon(canvas, PoiVisualSpec.Stay, center, center, dp(19f).toFloat(), BRAND_DARK)
                return bitmap
            }
            // Day markers print their day number and other kinds their sequence; a null number
            // leaves the circle blank.
            val number = if (day) annotation.dayNumber else annotation.sequence
            if (number != null) {
                val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = BRAND_DARK
                    textSize = dp(13f).toFloat()
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }
                canvas.drawText(
                    number.toString(), center, center - (text.descent() + text.ascent()) / 2f, text,
                )
            }
        }
        return bitmap
    }

    /** Generates a small group-colored ring for a pending stop. */
    fun pendingStop(groupNumber: Int): RenderedPoiMarker {
        // Group numbers below 1 become 1.
        val group = groupNumber.coerceAtLeast(1)
        val key = "pending|$group|$isNight"
        cache.get(key)?.let { return it }
        val size = dp(24f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val radius = dp(6f).toFloat()
        val stroke = dp(2f).toFloat()
        // A translucent fill lies behind a group-coloured 2 dp ring drawn at radius − stroke/2, so
        // the ring stays inside the 6 dp disc.
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0x66121815 else 0xD9FFFFFF.toInt()
            },
        )
        canvas.drawCircle(
            center,
            center,
            radius - stroke / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = RouteGroupPalette.color(group)
                style = Paint.Style.STROKE
                strokeWidth = stroke
            },
        )
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = 0.5f,
        ).also { put(key, it) }
    }

    /** Generates a dashed candidate pin; selected pins with a title get a callout above. */
    fun candidatePin(
        spec: PoiVisualSpec?,
        selected: Boolean,
        calloutTitle: String? = null,
        calloutDistance: String = "",
    ): RenderedPoiMarker {
        // A null spec is drawn with the Other icon and keyed by that spec's name.
        val resolvedSpec = spec ?: PoiVisualSpec.Other
        // The callout appears only for selected pins with a non-blank title. Otherwise the
        // distance is dropped too, so pins without a callout share one key whatever distance is
        // passed.
        val cleanTitle = calloutTitle?.trim()?.takeIf { selected && it.isNotEmpty() }
        val cleanDistance = if (cleanTitle == null) "" else calloutDistance.trim()
        val key = "candidate|${resolvedSpec.name}|$selected|$cleanTitle|$cleanDistance|$isNight"
        cache.get(key)?.let { return it }
        val outer = dp(40f)
        val size = outer
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) CREAM else 0xFF1E4A3F.toInt()
            textSize = dp(11f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The distance is appended after a middle-dot separator; only the title part is
        // ellipsized, and the suffix is always kept whole.
        val suffix = if (cleanDistance.isBlank()) "" else " · $cleanDistance"
        // The title budget is 260 dp minus the suffix width, but never below 44 dp, so a long
        // distance still leaves room for some title.
        val available = (dp(260f) - textPaint.measureText(suffix)).coerceAtLeast(dp(44f).toFloat())
        val label = cleanTitle?.let { ellipsize(it, textPaint, available) + suffix }
        // The bubble is the text width plus 11 dp of padding on each side, and the text is drawn
        // at bubble.left + 11 dp to match.
        val labelWidth = if (label == null) 0 else ceil(textPaint.measureText(label)).toInt() + dp(22f)
        val labelHeight = if (label == null) 0 else dp(26f)
        val labelTail = if (label == null) 0 else dp(5f)
        // The callout area is a 2 dp top margin, the bubble, the tail and a 3 dp gap above the
        // pin. At density 2: 4 + 52 + 10 + 6 = 72 px, so the bitmap is 72 + 80 = 152 px tall.
        val labelAreaHeight = if (label == null) 0 else labelHeight + labelTail + dp(3f) + dp(2f)
        // The bitmap is at least as wide as the 40 dp pin and widens to the bubble plus 3 dp on
        // each side when the callout is wider.
        val width = maxOf(outer, labelWidth + dp(6f))
        val height = labelAreaHeight + size
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pinCenterX = width / 2f
        if (label != null) {
            val bubble = RectF(
                pinCenterX - labelWidth / 2f,
                dp(2f).toFloat(),
                pinCenterX + labelWidth / 2f,
                dp(2f) + labelHeight.toFloat(),
            )
            val bubbleColor = if (isNight) 0xFF263A32.toInt() else 0xFFF8F5EB.toInt()
            canvas.drawRoundRect(
                bubble,
                labelHeight / 2f,
                labelHeight / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = bubbleColor
                    setShadowLayer(dp(3f).toFloat(), 0f, dp(1f).toFloat(), 0x402B2418)
                },
            )
            canvas.drawText(
                label,
                bubble.left + dp(11f),
                bubble.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f,
                textPaint,
            )
            val tail = Path().apply {
                moveTo(pinCenterX - labelTail, bubble.bottom)
                lineTo(pinCenterX + labelTail, bubble.bottom)
                lineTo(pinCenterX, bubble.bottom + labelTail)
                close()
            }
            canvas.drawPath(tail, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bubbleColor })
        }
        val centerX = pinCenterX
        // The pin centre is shifted down by the callout area. anchorV = centerY / height (112/152
        // ≈ 0.74 in the example above) keeps the pin, not the bubble, on the coordinate.
        val centerY = size / 2f + labelAreaHeight
        val radius = dp(13f).toFloat()
        // Selected pins get a thicker dashed ring and a darker dash colour.
        val stroke = dp(if (selected) 2.4f else 1.8f).toFloat()
        canvas.drawCircle(
            centerX,
            centerY,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0xE61B2420.toInt() else 0xF2FFFDF8.toInt()
            },
        )
        val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = when {
                selected && isNight -> 0xFFB8B1A4.toInt()
                selected -> 0xFF4C4842.toInt()
                isNight -> 0xFF9C968D.toInt()
                else -> 0xFF948A7C.toInt()
            }
            style = Paint.Style.STROKE
            strokeWidth = stroke
            pathEffect = DashPathEffect(floatArrayOf(dp(4f).toFloat(), dp(3f).toFloat()), 0f)
        }
        // Radius minus half the stroke keeps the dashed ring inside the 13 dp fill; the dash
        // pattern is 4 dp on and 3 dp off.
        canvas.drawCircle(centerX, centerY, radius - stroke / 2f, dashPaint)
        drawIcon(
            canvas = canvas,
            spec = resolvedSpec,
            centerX = centerX,
            centerY = centerY,
            size = dp(14f).toFloat(),
            color = if (isNight) 0xFFB8B1A4.toInt() else 0xFF6A655D.toInt(),
        )
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = centerY / bitmap.height,
        ).also { put(key, it) }
    }

    /** Generates a region bubble with a count circle and a name label below. */
    fun regionBubble(
        name: String,
        count: Int,
        selected: Boolean,
    ): RenderedPoiMarker {
        // The key holds the raw name. The name is drawn at full width without ellipsizing, so a
        // long name widens the bitmap.
        val key = "region|$name|$count|$selected|$isNight"
        cache.get(key)?.let { return it }

        val accent = if (isNight) BRAND_300 else BRAND_DARK
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) 0xFFF2EDE3.toInt() else 0xFF1F1D1A.toInt()
            textSize = dp(12f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
        val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Counts of 100 or more switch to 12 dp text so they fit in the 40 dp circle.
            textSize = dp(if (count < 100) 15f else 12f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val end = dp(40f)
        // This margin around the circle is reserved for the selection ring, a 2 dp gap plus a 2.4
        // dp stroke. With rounding at density 2 it is 6 + 5 = 11 px.
        val stroke = dp(3f) + dp(2.4f)
        val horizontalPadding = dp(8f)
        val labelHeight = dp(22f)
        // The label chip width is the name width plus 8 dp on each side, truncated to whole
        // pixels.
        val labelWidth = (namePaint.measureText(name) + horizontalPadding * 2).toInt()
        // The bitmap is as wide as the larger of the circle with its ring margins and the label
        // chip plus 2 dp.
        val width = maxOf(end + stroke * 2, labelWidth + dp(2f))
        val circleBottom = stroke + end
        // Height stacks the top margin, the 40 dp circle, a 4 dp gap, the 22 dp label and 2 dp at
        // the bottom.
        val height = circleBottom + dp(4f) + labelHeight + dp(2f)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = width / 2f
        val centerY = stroke + end / 2f

        if (selected) {
            // The selection ring is centred 2 dp + 1.2 dp outside the white disc's edge, so its
            // inner edge clears the disc by 2 dp.
            canvas.drawCircle(
                centerX,
                centerY,
                dp(2f).toFloat() + end / 2f + dp(2.4f).toFloat() / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = accent
                    style = Paint.Style.STROKE
                    strokeWidth = dp(2.4f).toFloat()
                },
            )
        }
        canvas.drawCircle(
            centerX,
            centerY,
            end / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                setShadowLayer(dp(3f).toFloat(), 0f, dp(1f).toFloat(), 0x4D14211D)
            },
        )
        // The coloured disc sits 2 dp inside the white one, which leaves a 2 dp white rim.
        canvas.drawCircle(
            centerX,
            centerY,
            end / 2f - dp(2f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (selected) BRAND_DARK else BRAND_500
            },
        )
        canvas.drawText(
            count.toString(),
            centerX,
            centerY - (countPaint.descent() + countPaint.ascent()) / 2f,
            countPaint,
        )

        val labelTop = circleBottom + dp(4f)
        val label = RectF(
            centerX - labelWidth / 2f,
            labelTop.toFloat(),
            centerX + labelWidth / 2f,
            (labelTop + labelHeight).toFloat(),
        )
        canvas.drawRoundRect(
            label,
            labelHeight / 2f,
            labelHeight / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0xF21B2420.toInt() else 0xF5FFFFFF.toInt()
            },
        )
        if (selected) {
            canvas.drawRoundRect(
                label,
                labelHeight / 2f,
                labelHeight / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = accent
                    style = Paint.Style.STROKE
                    strokeWidth = dp(1f).toFloat()
                },
            )
        }
        canvas.drawText(
            name,
            label.left + horizontalPadding,
            label.centerY() - (namePaint.ascent() + namePaint.descent()) / 2f,
            namePaint,
        )
        // The anchor is the circle centre, so the name label hangs below the coordinate.
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = centerY / bitmap.height,
        ).also { put(key, it) }
    }

    /** Generates a small route dot; selected dots get an extra outer ring. */
    fun routeDot(selected: Boolean): RenderedPoiMarker {
        // Route dots do not depend on night mode, so the key carries only the selection flag.
        val key = "route-dot|$selected"
        cache.get(key)?.let { return it }
        val size = dp(30f)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val radius = dp(if (selected) 6.5f else 5.5f).toFloat()
        // The white halo reaches 1 dp beyond the coloured dot (half of dp(2)), and the shadow is
        // drawn with it.
        canvas.drawCircle(
            center,
            center,
            radius + dp(2f) / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                setShadowLayer(dp(3f).toFloat(), 0f, dp(1f).toFloat(), 0x4D14211D)
            },
        )
        canvas.drawCircle(
            center,
            center,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (selected) BRAND_DARK else BRAND_500
            },
        )
        if (selected) {
            val ringWidth = dp(2.4f).toFloat()
            // The ring's inner edge sits at radius + 3 dp, a 2 dp gap outside the halo. For a
            // selected 6.5 dp dot its outer edge reaches about 11.9 dp, inside the 15 dp
            // half-width.
            canvas.drawCircle(
                center,
                center,
                radius + dp(2f) + ringWidth / 2f + dp(1f),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = BRAND_DARK
                    style = Paint.Style.STROKE
                    strokeWidth = ringWidth
                },
            )
        }
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = 0.5f,
        ).also { put(key, it) }
    }

    /** Draws stroked path data defined in a 24-unit viewport, scaled to [size]. */
    private fun drawGridGlyph(
        canvas: Canvas,
        paths: List<String>,
        centerX: Float,
        centerY: Float,
        size: Float,
        color: Int,
    ) {
        // Path data uses a 24 × 24 box, and the stroke is two box units wide. For example, a 17 dp
        // glyph scales each unit by 17/24, which gives a stroke of about 1.4 dp.
        val scale = size / 24f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = scale * 2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Scale first, then translate so the scaled 24-unit box is centred on (centerX, centerY);
        // postTranslate applies after the scale, so its offset is in pixels.
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(centerX - size / 2f, centerY - size / 2f)
        }
        // Each path string is parsed again on every call, and nothing here is cached.
        paths.forEach { data ->
            val path = PathParser.createPathFromPathData(data).apply { transform(matrix) }
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Recycles each cached descriptor and then empties the cache. Markers handed out earlier hold
     * these same descriptor instances, so they are recycled too.
     */
    fun clear() {
        // snapshot() returns a copy of the entries, so iterating it is not affected by the
        // eviction that follows.
        cache.snapshot().values.forEach { it.descriptor.recycle() }
        cache.evictAll()
    }

    private fun renderCompact(
        annotation: MapAnnotation,
        spec: PoiVisualSpec,
        source: Bitmap?,
        label: String?,
        sequence: Int?,
        placement: MapLabelPlacement,
        loading: Boolean,
    ): RenderedPoiMarker {
        val selected = annotation.selected
        // Selected pins are larger throughout: a 56 dp core instead of 46, a 4 dp ring margin
        // instead of 3, and a 10 dp tail instead of 9.
        val core = dp(if (selected) 56f else 46f)
        val stroke = dp(if (selected) 4f else 3f)
        val tailHeight = dp(if (selected) 10f else 9f)
        val coreTotal = core + stroke * 2
        // Base width is the core plus both ring margins plus 5 dp. For an unselected pin at
        // density 2: 92 + 12 = 104 px, width 114 px, and coreHeight 104 + 18 = 122 px.
        val width = coreTotal + dp(5f)
        val coreHeight = coreTotal + tailHeight
        val paint = labelPaint()
        // Label text wraps to at most two lines within 132 dp minus 8 dp of padding on each side;
        // a null label yields no lines.
        val lines = label?.let {
            wrapTextLines(
                text = it,
                maxWidth = (dp(LABEL_MAX_WIDTH_DP) - dp(LABEL_PADDING_H_DP * 2)).toFloat(),
                maxLines = LABEL_MAX_LINES,
                measure = paint::measureText,
            )
        }.orEmpty()
        // Chip width is the widest line plus 20 dp, at least 46 dp and at most 132 dp.
        val labelWidth = if (lines.isEmpty()) {
            0
        } else {
            minOf(
                max(
                    dp(46f),
                    ceil(lines.maxOf { paint.measureText(it) }).toInt() +
                        dp(20f),
                ),
                dp(LABEL_MAX_WIDTH_DP),
            )
        }
        // The chip is 26 dp tall for one line and 40 dp for two.
        val labelHeight = if (lines.isEmpty()) 0 else labelChipHeight(lines.size)
        // Below: the pin and chip share one width. Hidden: the pin only. Side placements add the 8
        // dp gap and the chip width beside the pin.
        val canvasWidth = when (placement) {
            MapLabelPlacement.Below -> max(width, labelWidth)
            MapLabelPlacement.Hidden -> width
            else -> width + if (labelWidth == 0) 0 else dp(LABEL_GAP_DP) + labelWidth
        }
        val coreCenterY = stroke + core / 2f
        // Below stacks the chip under the tail with 6 dp between them. Side chips are centred on
        // the core and clamped to the top edge, and the canvas grows only when a chip reaches
        // below the tail.
        val canvasHeight = when (placement) {
            MapLabelPlacement.Below -> coreHeight +
                if (labelWidth == 0) 0 else dp(6f) + labelHeight
            else -> {
                val labelTop = if (labelHeight == 0) 0f else maxOf(
                    0f,
                    coreCenterY - labelHeight / 2f,
                )
                max(coreHeight, ceil(labelTop + labelHeight).toInt())
            }
        }
        val bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // HorizontalFlip puts the pin at the right end so the chip sits to its left; the other
        // side placements keep the pin at the left end.
        val photoCenterX = when (placement) {
            MapLabelPlacement.Below -> canvasWidth / 2f
            MapLabelPlacement.HorizontalFlip -> canvasWidth - width / 2f
            else -> width / 2f
        }
        // The tail is drawn before the photo, starting 1 dp inside the core's bottom, so the photo
        // disc covers the seam where they meet.
        drawPinTail(
            canvas,
            photoCenterX,
            coreCenterY + core / 2f - dp(1f),
            tailHeight,
            selected,
        )
        drawPhotoOrPlaceholder(
            canvas,
            photoCenterX,
            coreCenterY,
            core / 2f,
            source,
            spec,
            loading,
        )
        // The rings go on top of the photo, and the badges go on top of the rings.
        drawPinRings(canvas, photoCenterX, coreCenterY, core / 2f, selected)
        // The type badge is added only over real photos; placeholders already show the type icon
        // in the disc.
        if (source != null) {
            // The offset is radius × 0.7071 on both axes, which puts the badge on the rim at the
            // lower-right 45° point. For example, a 46 px radius gives about 32.5 px right and
            // down.
            val offset = core / 2f * BADGE_OFFSET_RATIO
            drawTypeBadge(canvas, photoCenterX + offset, coreCenterY + offset, spec, selected)
        }
        // The sequence badge is anchored 2 dp inside the top-left corner of the core's bounding
        // square.
        sequence?.let { drawSequenceBadge(canvas, photoCenterX - core / 2f + dp(2f), coreCenterY - core / 2f + dp(2f), it) }

        if (lines.isNotEmpty()) {
            drawLabel(
                canvas = canvas,
                lines = lines,
                paint = paint,
                width = labelWidth,
                height = labelHeight,
                placement = placement,
                centerX = photoCenterX,
                centerY = coreCenterY,
                coreRadius = core / 2f,
                coreHeight = coreHeight,
            )
        }

        // anchorU points at the pin centre and anchorV at the tail tip, clamped to the canvas. For
        // an unselected pin at density 2 with no taller chip: 116/122 ≈ 0.95.
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = photoCenterX / canvasWidth,
            anchorV = minOf(
                coreCenterY + core / 2f + tailHeight,
                canvasHeight.toFloat(),
            ) / canvasHeight,
        )
    }

    private fun renderExpanded(
        annotation: MapAnnotation,
        spec: PoiVisualSpec,
        source: Bitmap?,
        placement: MapLabelPlacement,
        loading: Boolean,
    ): RenderedPoiMarker {
        // The card is a fixed 224 dp wide. The text column starts after an 8 dp inset, the 44 dp
        // photo and a 9 dp gap, and keeps 14 dp on the right, so it is 149 dp wide.
        val cardWidth = dp(224f)
        val photoSize = dp(44f)
        val photoLeft = dp(8f).toFloat()
        val photoRight = photoLeft + photoSize
        val textX = photoRight + dp(9f)
        val textWidth = cardWidth - textX - dp(14f)
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) CREAM else TEXT_PRIMARY
            textSize = dp(13f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val description = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) 0xA6FFFDF8.toInt() else TEXT_TERTIARY
            textSize = dp(11f).toFloat()
        }
        // The title is ellipsized to a single line within the text column.
        val visibleTitle = ellipsize(annotation.title.trim(), title, textWidth)
        // The description wraps to at most two lines. With zero lines, the negative extra-line
        // count below is clamped to 0 and the card keeps its base height.
        val lines = wrapTextLines(
            text = annotation.description.trim(),
            maxWidth = textWidth,
            maxLines = 2,
            measure = description::measureText,
        )
        // Extra height for every description line after the first.
        val extraLinesHeight = dp(EXPANDED_DESCRIPTION_LINE_STEP_DP) *
            (lines.size - 1).coerceAtLeast(0)
        // The card is 73 dp plus 15 dp for a second description line, so it is 73 or 88 dp tall.
        val cardHeight = dp(73f) + extraLinesHeight
        val tailHeight = dp(9f)
        // The bitmap height adds the tail, which sits above or below the card depending on
        // placement.
        val bitmap = Bitmap.createBitmap(cardWidth, cardHeight + tailHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val below = placement == MapLabelPlacement.Below
        // Below: the card starts under the tail, whose tip is at y = 0, and anchorV 0 pins that
        // tip. Otherwise the tail hangs under the card and anchorV 1 pins its bottom tip.
        val cardTop = if (below) tailHeight.toFloat() else 0f
        val cardBottom = cardTop + cardHeight
        // expandedCardAnchorX gives a factor that is scaled by the card width here; anchorU
        // divides it back out, so the tail tip and the anchor share the same x.
        val anchorX = expandedCardAnchorX(placement) * cardWidth
        val card = RectF(
            dp(2f).toFloat(),
            cardTop + dp(2f),
            (cardWidth - dp(2f)).toFloat(),
            cardBottom - dp(2f),
        )
        val cardColor = if (isNight) DARK_CARD else CREAM
        // The shadowed fill is drawn first and a faint 1 dp outline second, on the same rectangle.
        canvas.drawRoundRect(
            card,
            dp(12f).toFloat(),
            dp(12f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = cardColor
                setShadowLayer(dp(7f).toFloat(), 0f, dp(3f).toFloat(), 0x4D14211D)
            },
        )
        canvas.drawRoundRect(
            card,
            dp(12f).toFloat(),
            dp(12f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0x3D9FD6C4 else 0x29244039
                style = Paint.Style.STROKE
                strokeWidth = dp(1f).toFloat()
            },
        )
        // The tail uses the card fill colour so it reads as part of the card.
        drawCardTail(
            canvas,
            anchorX,
            cardTop,
            cardBottom,
            tailHeight,
            below,
            cardColor,
        )
        // The photo is centred vertically within the card for either card height.
        val photoTop = cardTop + (cardHeight - photoSize) / 2f
        val photo = RectF(
            photoLeft,
            photoTop,
            photoRight,
            photoTop + photoSize,
        )
        drawRoundedPhotoOrPlaceholder(canvas, photo, source, spec, loading)

        // The title baseline is 22 dp below the card top; description lines start at 38 dp and
        // step 15 dp each.
        canvas.drawText(
            visibleTitle,
            textX,
            cardTop + dp(22f),
            title,
        )
        lines.forEachIndexed { index, line ->
            canvas.drawText(
                line,
                textX,
                cardTop + dp(38f) + dp(EXPANDED_DESCRIPTION_LINE_STEP_DP) * index,
                description,
            )
        }
        // The type pill starts at 44 dp and moves down by the extra description height.
        drawTypePill(
            canvas,
            spec,
            textX,
            cardTop + dp(44f) + extraLinesHeight,
            textWidth,
        )
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        return RenderedPoiMarker(
            descriptor = descriptor,
            anchorU = anchorX / cardWidth,
            anchorV = if (below) 0f else 1f,
        )
    }

    private fun renderCluster(
        count: Int,
        representative: MapAnnotation,
        source: Bitmap?,
        loading: Boolean,
    ): RenderedPoiMarker {
        // The front circle's diameter comes from MapMarkerVisualPolicy for the count; 10 or more
        // members get larger offsets, badge and badge text.
        val core = dp(MapMarkerVisualPolicy.clusterDiameterDp(count).toFloat())
        val offset = dp(if (count >= 10) 15f else 13f)
        val margin = dp(4f)
        val tailHeight = dp(9f)
        val badge = dp(if (count >= 10) 25f else 22f)
        // The bitmap fits the front circle and the stack offset, a 4 dp margin on the left, right
        // and top, and the tail below.
        val coreTotal = core + offset
        val width = coreTotal + margin * 2
        val height = coreTotal + tailHeight + margin
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = margin + core / 2f
        val centerY = margin + core / 2f

        // The back circles are drawn first, offset down and right and faded to 55% and 80% alpha,
        // so the front photo pin overlaps them.
        drawStackCircle(canvas, centerX + offset, centerY + offset * 0.78f, core / 2f - dp(1f).toFloat(), MUTED_STACK, if (isNight) DARK_RING else CREAM, 0.55f)
        drawStackCircle(canvas, centerX + offset * 0.55f, centerY + offset * 0.42f, core / 2f - dp(0.5f).toFloat(), SOFT_STACK, if (isNight) DARK_RING else CREAM, 0.8f)
        drawPinTail(
            canvas,
            centerX,
            centerY + core / 2f - dp(1f),
            tailHeight,
            false,
        )
        // The placeholder icon comes from the representative's type, falling back to Other.
        val spec = representative.poiType?.let { PoiVisualSpec.fromCode(it) } ?: PoiVisualSpec.Other
        drawPhotoOrPlaceholder(canvas, centerX, centerY, core / 2f, source, spec, loading)
        drawPinRings(canvas, centerX, centerY, core / 2f, false)

        // The count badge sits in the top-right corner, 1 dp from the right and top edges, over
        // the front circle.
        val badgeRight = width - dp(1f)
        val badgeSpace = dp(1f)
        val badgeLeft = badgeRight - badge
        val badgeTop = badgeSpace
        canvas.drawCircle(
            badgeLeft + badge / 2f,
            badgeTop + badge / 2f,
            badge / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BRAND_DARK },
        )
        canvas.drawCircle(
            badgeLeft + badge / 2f,
            badgeTop + badge / 2f,
            badge / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_RING else CREAM
                style = Paint.Style.STROKE
                strokeWidth = dp(2f).toFloat()
            },
        )
        val countText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = dp(if (count >= 10) 13f else 12f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // MapMarkerVisualPolicy decides the text shown for the count.
        canvas.drawText(
            MapMarkerVisualPolicy.clusterCountText(count),
            badgeLeft + badge / 2f,
            badgeTop + badge / 2f - (countText.descent() + countText.ascent()) / 2f,
            countText,
        )
        // The anchor is the front pin's tail tip, so the stack extends down and to the right of
        // the coordinate.
        return RenderedPoiMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = centerX / width,
            anchorV = (centerY + core / 2f + tailHeight) / height,
        )
    }

    private fun drawPhotoOrPlaceholder(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        source: Bitmap?,
        spec: PoiVisualSpec,
        loading: Boolean,
    ) {
        // Without a photo, a loading marker gets a diagonal gradient and no icon, and an idle one
        // gets a flat fill with the type icon at 78% of the radius.
        if (source == null) {
            canvas.drawCircle(
                centerX,
                centerY,
                radius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    if (loading) {
                        shader = LinearGradient(
                            centerX - radius,
                            centerY - radius,
                            centerX + radius,
                            centerY + radius,
                            intArrayOf(0xFFEFE7DB.toInt(), 0xFFF7F2E8.toInt(), 0xFFEFE7DB.toInt()),
                            floatArrayOf(0f, 0.5f, 1f),
                            Shader.TileMode.CLAMP,
                        )
                    } else {
                        color = if (isNight) DARK_CARD else CREAM
                    }
                },
            )
            if (!loading) {
                drawIcon(canvas, spec, centerX, centerY, radius * 0.78f, spec.color)
            }
            return
        }

        // The photo is center-cropped into the circle's bounding square and clipped by drawing a
        // circle with the shader.
        val shader = bitmapShader(
            source = source,
            left = centerX - radius,
            top = centerY - radius,
            width = radius * 2f,
            height = radius * 2f,
        )
        canvas.drawCircle(
            centerX,
            centerY,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader },
        )
    }

    private fun drawRoundedPhotoOrPlaceholder(
        canvas: Canvas,
        rect: RectF,
        source: Bitmap?,
        spec: PoiVisualSpec,
        loading: Boolean,
    ) {
        // The paint carries the photo shader, the loading gradient or a flat fill, in that order
        // of priority.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (source != null) {
            paint.shader = bitmapShader(
                source = source,
                left = rect.left,
                top = rect.top,
                width = rect.width(),
                height = rect.height(),
            )
        } else if (loading) {
            paint.shader = LinearGradient(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                intArrayOf(0xFFEFE7DB.toInt(), 0xFFF7F2E8.toInt(), 0xFFEFE7DB.toInt()),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
        } else {
            paint.color = if (isNight) 0xFF2B3C36.toInt() else 0xFFF0E7D9.toInt()
        }
        val radius = dp(10f).toFloat()
        canvas.drawRoundRect(rect, radius, radius, paint)
        // The icon appears only on the idle placeholder, at 21 dp.
        if (source == null && !loading) {
            drawIcon(canvas, spec, rect.centerX(), rect.centerY(), dp(21f).toFloat(), spec.color)
        }
    }

    /** Center-crops [source] into the given box. */
    private fun bitmapShader(
        source: Bitmap,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
    ): BitmapShader {
        // The larger ratio makes the image cover the box. For example, a 400×200 source in a 92×92
        // box: scale 0.46 → 184×92, shifted 46 px left so the middle shows.
        val scale = maxOf(width / source.width, height / source.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                left + (width - source.width * scale) / 2f,
                top + (height - source.height * scale) / 2f,
            )
        }
        // The scaled image fully covers the box that the shape is drawn in, so CLAMP edge pixels
        // are never visible.
        return BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
    }

    private fun drawPinRings(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        selected: Boolean,
    ) {
        // A 2.5 dp ring 1 dp inside the edge frames the photo, a 1 dp translucent hairline sits on
        // the edge, and selected pins add a 2 dp ring 2 dp outside.
        canvas.drawCircle(
            x,
            y,
            radius - dp(1f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_RING else CREAM
                style = Paint.Style.STROKE
                strokeWidth = dp(2.5f).toFloat()
            },
        )
        canvas.drawCircle(
            x,
            y,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0x809FD6C4.toInt() else 0x8C244039.toInt()
                style = Paint.Style.STROKE
                strokeWidth = dp(1f).toFloat()
            },
        )
        if (selected) {
            canvas.drawCircle(
                x,
                y,
                radius + dp(2f).toFloat(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (isNight) BRAND_300 else BRAND_DARK
                    style = Paint.Style.STROKE
                    strokeWidth = dp(2f).toFloat()
                },
            )
        }
    }

    private fun drawPinTail(
        canvas: Canvas,
        x: Float,
        top: Float,
        height: Int,
        selected: Boolean,
    ) {
        // The tail base is 10 dp wide (12 dp when selected) and its tip is `height` px below
        // `top`. Selected tails use BRAND_DARK in both modes.
        val half = dp(if (selected) 6f else 5f).toFloat()
        val path = Path().apply {
            moveTo(x - half, top)
            lineTo(x + half, top)
            lineTo(x, top + height)
            close()
        }
        canvas.drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (selected) BRAND_DARK else if (isNight) DARK_RING else CREAM
            },
        )
    }

    /**
     * In the below branch the tip is drawn at y = 0 rather than relative to `top`; this lines up
     * because renderExpanded sets cardTop to the tail height in that case.
     */
    private fun drawCardTail(
        canvas: Canvas,
        x: Float,
        top: Float,
        bottom: Float,
        height: Int,
        below: Boolean,
        color: Int,
    ) {
        val half = dp(6f).toFloat()
        val path = Path().apply {
            if (below) {
                moveTo(x - half, top)
                lineTo(x + half, top)
                lineTo(x, 0f)
            } else {
                moveTo(x - half, bottom)
                lineTo(x + half, bottom)
                lineTo(x, bottom + height)
            }
            close()
        }
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    private fun drawTypeBadge(
        canvas: Canvas,
        x: Float,
        y: Float,
        spec: PoiVisualSpec,
        selected: Boolean,
    ) {
        // The badge radius is 10 dp, or 11 dp when selected; the outline matches the pin ring
        // colour.
        val radius = dp(if (selected) 11f else 10f).toFloat()
        canvas.drawCircle(x, y, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = spec.color })
        canvas.drawCircle(
            x,
            y,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) DARK_RING else CREAM
                style = Paint.Style.STROKE
                strokeWidth = dp(2f).toFloat()
            },
        )
        // The icon square is 1.05 × the radius wide, about half the badge diameter, and tinted
        // white.
        drawIcon(canvas, spec, x, y, radius * 1.05f, Color.WHITE)
    }

    private fun drawTypePill(
        canvas: Canvas,
        spec: PoiVisualSpec,
        x: Float,
        y: Float,
        maxWidth: Float,
    ) {
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) 0xFF9FD6C4.toInt() else BRAND_MEDIUM
            textSize = dp(11f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val label = spec.filterLabel
        // Pill width is the label width plus 28 dp (icon at 10 dp, text from 18 dp), capped at
        // maxWidth.
        val width = (text.measureText(label) + dp(28f)).coerceAtMost(maxWidth)
        val pill = RectF(x, y, x + width, y + dp(20f))
        canvas.drawRoundRect(
            pill,
            dp(10f).toFloat(),
            dp(10f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0x299FD6C4 else 0x1A2F7266
            },
        )
        drawIcon(canvas, spec, x + dp(10f), pill.centerY(), dp(10f).toFloat(), text.color)
        canvas.drawText(
            label,
            x + dp(18f),
            pill.centerY() - (text.descent() + text.ascent()) / 2f,
            text,
        )
    }

    private fun drawSequenceBadge(
        canvas: Canvas,
        x: Float,
        y: Float,
        sequence: Int,
    ) {
        val label = sequence.toString()
        val fill = if (isNight) BRAND_DARK else CREAM
        val textColor = if (isNight) CREAM else BRAND_DARK
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = dp(11f).toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The badge is at least 18 dp wide and grows to the text width plus 4 dp on each side. It
        // is 18 dp tall and shifted 2 dp up and left from (x, y).
        val width = max(dp(18f), ceil(text.measureText(label)).toInt() + dp(8f))
        val badge = RectF(x - dp(2f), y - dp(2f), x - dp(2f) + width, y + dp(16f))
        canvas.drawRoundRect(
            badge,
            dp(9f).toFloat(),
            dp(9f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = fill },
        )
        canvas.drawText(
            label,
            badge.centerX(),
            badge.centerY() - (text.descent() + text.ascent()) / 2f,
            text,
        )
    }

    private fun drawLabel(
        canvas: Canvas,
        lines: List<String>,
        paint: Paint,
        width: Int,
        height: Int,
        placement: MapLabelPlacement,
        centerX: Float,
        centerY: Float,
        coreRadius: Float,
        coreHeight: Int,
    ) {
        // Below centres the chip under the pin. HorizontalFlip puts the chip's right edge 8 dp
        // left of the core, and other placements put its left edge 8 dp right of the core.
        val left = when (placement) {
            MapLabelPlacement.Below -> centerX - width / 2f
            MapLabelPlacement.HorizontalFlip -> centerX - coreRadius - dp(
                LABEL_GAP_DP,
            ) - width
            else -> centerX + coreRadius + dp(LABEL_GAP_DP)
        }
        // Below places the chip 2 dp under the tail tip; side chips centre on the core, clamped at
        // the top edge.
        val top = when (placement) {
            MapLabelPlacement.Below -> coreHeight.toFloat() + dp(2f)
            else -> max(0f, centerY - height / 2f)
        }
        val chip = RectF(left, top, left + width, top + height)
        canvas.drawRoundRect(
            chip,
            dp(13f).toFloat(),
            dp(13f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (isNight) DARK_CARD else CREAM },
        )
        canvas.drawRoundRect(
            chip,
            dp(13f).toFloat(),
            dp(13f).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNight) 0x29FFFDF8 else 0x24244039
                style = Paint.Style.STROKE
                strokeWidth = dp(1f).toFloat()
            },
        )
        // Each line takes 14 dp, and the block is centred. Two lines in a 40 dp chip leave 6 dp
        // above, with line centres 13 and 27 dp from the top; one line in 26 dp centres at 13 dp.
        val firstBaseline = chip.top + (
            height - lines.size * dp(LABEL_LINE_STEP_DP)
            ) / 2f
        lines.forEachIndexed { index, line ->
            canvas.drawText(
                line,
                left + dp(LABEL_PADDING_H_DP),
                (index + 0.5f) * dp(LABEL_LINE_STEP_DP) + firstBaseline -
                    (paint.descent() + paint.ascent()) / 2f,
                paint,
            )
        }
    }

    /**
     * This is 26 dp for one line plus 14 dp for each further line, with zero lines treated as one.
     */
    private fun labelChipHeight(lineCount: Int): Int =
        dp(26f) + dp(LABEL_LINE_STEP_DP) *
            (lineCount - 1).coerceAtLeast(0)

    private fun drawStackCircle(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        fill: Int,
        stroke: Int,
        alpha: Float,
    ) {
        // alpha is set after color because setting the colour replaces the alpha too; the outline
        // drawn next stays fully opaque.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fill
            this.alpha = (alpha * 255).toInt()
        }
        canvas.drawCircle(x, y, radius, paint)
        canvas.drawCircle(
            x,
            y,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = stroke
                style = Paint.Style.STROKE
                strokeWidth = dp(2f).toFloat()
            },
        )
    }

    private fun drawIcon(
        canvas: Canvas,
        spec: PoiVisualSpec,
        centerX: Float,
        centerY: Float,
        size: Float,
        color: Int,
    ) {
        // A missing drawable skips the icon silently. mutate() gives this drawable its own state,
        // so tinting it does not recolour other users of the same resource.
        val drawable = ContextCompat.getDrawable(appContext, spec.iconRes)?.mutate() ?: return
        DrawableCompat.setTint(drawable, color)
        // Bounds are a square from integer halves of the truncated size. For example, size 27.5
        // gives half 13, a 26 px square.
        val half = size.toInt() / 2
        drawable.setBounds(
            centerX.toInt() - half,
            centerY.toInt() - half,
            centerX.toInt() + half,
            centerY.toInt() + half,
        )
        drawable.draw(canvas)
    }

    /**
     * Compact labels use one 11 dp bold paint for both wrapping and drawing, so measured widths
     * match what is drawn.
     */
    private fun labelPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (isNight) CREAM else TEXT_PRIMARY
        textSize = dp(11f).toFloat()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun ellipsize(
        value: String,
        paint: Paint,
        maxWidth: Float,
    ): String {
        // Text that fits is returned unchanged. Otherwise one trailing character is dropped at a
        // time until the prefix plus "…" fits, down to "…" alone; each step measures the text
        // again.
        if (paint.measureText(value) <= maxWidth) return value
        var end = value.length
        while (end > 0 && paint.measureText(value.substring(0, end) + "…") > maxWidth) {
            end -= 1
        }
        return value.substring(0, end) + "…"
    }

    private fun put(key: String, marker: RenderedPoiMarker) {
        // The LruCache evicts least-recently used entries once the byte total passes its limit.
        cache.put(key, marker)
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(5) = 13.75 + 0.5 → 14 px and
     * dp(2.4) = 6.6 + 0.5 → 7 px.
     */
    private fun dp(value: Float): Int = (value * density + 0.5f).toInt()

    private companion object {
        const val CREAM = 0xFFFFFDF8.toInt()
        const val GOLD = 0xFFB88C4B.toInt()
        const val TEXT_PRIMARY = 0xFF2A2A28.toInt()
        const val TEXT_TERTIARY = 0xFF9B9488.toInt()
        const val DARK_CARD = 0xFF22312C.toInt()
        const val BRAND_300 = 0xFF7FAEA0.toInt()
        const val BRAND_500 = 0xFF376E64.toInt()
        const val BRAND_MEDIUM = 0xFF2F7266.toInt()
        const val BRAND_900 = 0xFF14211D.toInt()
        const val BRAND_DARK = 0xFF244039.toInt()
        const val DARK_RING = 0xFF1D2A24.toInt()
        const val MUTED_STACK = 0xFFE4D7C5.toInt()
        const val SOFT_STACK = 0xFFF0E7D9.toInt()
        // Labels longer than this are cut by character count before they are wrapped.
        const val MAX_LABEL_CHARS = 40
        // Side-label limits in dp: a chip at most 132 wide with 8 padding, 8 gap from the pin, 14
        // per line, at most two lines.
        const val LABEL_MAX_WIDTH_DP = 132f
        const val LABEL_PADDING_H_DP = 8f
        const val LABEL_GAP_DP = 8f
        const val LABEL_LINE_STEP_DP = 14f
        const val LABEL_MAX_LINES = 2
        // Vertical step between description lines in expanded cards, and the extra card height for
        // each added line.
        const val EXPANDED_DESCRIPTION_LINE_STEP_DP = 15f
        // cos 45°, so an offset of r × this on both axes lands on the circle's rim at a diagonal.
        const val BADGE_OFFSET_RATIO = 0.7071f
        const val MAX_CACHE_BYTES = 12 * 1024 * 1024
        // Two stroked paths in drawGridGlyph's 24-unit box, drawn in white on the end anchor.
        val MAP_END_FLAG_PATHS = listOf(
            "M6 21.5v-18",
            "M6 4.5h12.5L16 8l2.5 3.5H6",
        )
    }
}
