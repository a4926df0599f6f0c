/*
 * Shows a status card over a map while its tile details load, and lets the user retry tiles that
 * failed. The map's tile-detail observer writes each new snapshot into Compose state. A
 * LaunchedEffect turns that snapshot into counts, passes them to a RouteTileDetailFeedback policy,
 * and publishes the phase the policy returns. RouteTileDetailStatusCard draws that phase, using
 * the animated car for the waiting phases. Tapping a failed card calls retryFailedVisibleTiles and
 * sets a retrying flag, and the next snapshot clears that flag again.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.TileDetailSnapshot
import ovh.plrapps.mapcompose.api.retryFailedVisibleTiles
import ovh.plrapps.mapcompose.api.setTileDetailObserver
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * 根据地图瓦片细节的加载进度显示状态卡片；加载失败时点击卡片可重试。
 */
@Composable
internal fun RouteTileDetailFeedbackOverlay(
    mapState: MapState,
    modifier: Modifier = Modifier,
) {
    // All four pieces of state are keyed on mapState, so passing a different map starts fresh with
    // no snapshot, no pending retry and the HIDDEN phase.
    val policy = remember(mapState) { RouteTileDetailFeedback() }
    var snapshot by remember(mapState) { mutableStateOf<TileDetailSnapshot?>(null) }
    var retrying by remember(mapState) { mutableStateOf(false) }
    var phase by remember(mapState) { mutableStateOf(RouteTileDetailPhase.HIDDEN) }
    val scope = rememberCoroutineScope()

    DisposableEffect(mapState) {
        // The active flag lets the callback ignore snapshots that arrive after disposal, so a late
        // callback cannot write into state that is being discarded.
        var active = true
        mapState.setTileDetailObserver {
            if (!active) return@setTileDetailObserver
            // 新快照到达即结束重试等待状态。
            retrying = false
            snapshot = it
        }
        onDispose {
            active = false
            // Clearing the observer removes the map state's reference to this composition's
            // lambda.
            mapState.setTileDetailObserver(null)
        }
    }

    // Any change to snapshot or retrying cancels the running loop and starts a new one with fresh
    // counts, so the policy is never fed stale numbers.
    LaunchedEffect(snapshot, retrying) {
        val value = snapshot ?: return@LaunchedEffect
        val progress = RouteTileDetailViewport(
            generation = value.generation,
            expected = value.expected.size,
            drawn = value.drawn.size,
            // 重试等待期间不计入失败瓦片。
            failed = if (retrying) 0 else value.failed.size,
        )
        // The loop keeps asking the policy for a decision until the policy returns no next check
        // time, which lets a phase such as SLOW appear after time passes without any new snapshot.
        while (isActive) {
            val decision = policy.update(progress, SystemClock.elapsedRealtime())
            phase = decision.phase
            val nextCheckAtMs = decision.nextCheckAtMs ?: break
            // The wait is at least 1 ms, so a check time already in the past does not spin. For
            // example, a next check at 1000 read at 1005 gives -5, which becomes 1.
            delay((nextCheckAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        }
    }

    // The guard runs a retry only when there are failed tiles and no retry is already pending, so
    // repeated taps do not start duplicate retries.
    val onRetry: () -> Unit = {
        val value = snapshot
        if (value != null && value.failed.isNotEmpty() && !retrying) {
            scope.launch {
                // The policy and the retrying flag change only if the map accepted the retry.
                // While retrying stays true, the progress loop reports zero failures until the
                // next snapshot arrives.
                if (mapState.retryFailedVisibleTiles(value)) {
                    policy.retry(
                        RouteTileDetailViewport(
                            generation = value.generation,
                            expected = value.expected.size,
                            drawn = value.drawn.size,
                            failed = value.failed.size,
                        ),
                        SystemClock.elapsedRealtime(),
                    )
                    retrying = true
                }
            }
        }
    }
    val reducedMotion = rememberSystemReducedMotion()

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        RouteTileDetailStatusCard(
            phase = phase,
            reducedMotion = reducedMotion,
            modifier = Modifier.padding(horizontal = 24.dp),
            onRetry = onRetry,
        )
    }
}

@Composable
internal fun RouteTileDetailStatusCard(
    phase: RouteTileDetailPhase,
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
) {
    // 淡出期间继续显示最后一个非隐藏阶段。
    var exitPhase by remember { mutableStateOf(RouteTileDetailPhase.WAITING) }
    // SideEffect stores the phase only after composition succeeds. As a result, exitPhase always
    // holds the last non-hidden phase.
    if (phase != RouteTileDetailPhase.HIDDEN) SideEffect { exitPhase = phase }
    // During fade-out the content keeps drawing exitPhase, so the card does not switch to a hidden
    // label while it disappears.
    val visible = if (phase == RouteTileDetailPhase.HIDDEN) exitPhase else phase
    AnimatedVisibility(
        visible = phase != RouteTileDetailPhase.HIDDEN,
        modifier = modifier,
        enter = fadeIn(tween(if (reducedMotion) 0 else 160)),
        exit = fadeOut(tween(if (reducedMotion) 0 else 160)),
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .heightIn(min = 44.dp)
                .background(
                    Color(0xF01B2D28),
                    RoundedCornerShape(20.dp),
                )
                .let { cardModifier ->
                    if (phase == RouteTileDetailPhase.FAILED) {
                        // Only the FAILED card is clickable, because a retry is meaningful only
                        // when tiles have failed.
                        cardModifier.clickable(onClick = onRetry)
                    } else {
                        cardModifier
                    }
                }
                .padding(
                    horizontal = 20.dp,
                    vertical = 14.dp,
                )
                .testTag("route_tile_detail_feedback"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (visible) {
                // When the card is fading out, visible can still be WAITING or SLOW while phase is
                // HIDDEN. In that case animate is false and the car stops moving.
                RouteTileDetailPhase.WAITING, RouteTileDetailPhase.SLOW,
                -> RouteLoadingCar(
                    animate = phase == RouteTileDetailPhase.WAITING ||
                        phase == RouteTileDetailPhase.SLOW,
                    reducedMotion = reducedMotion,
                )
                else -> Canvas(Modifier.size(24.dp)) {
                    val stroke = Color.White.copy(alpha = 0.95f)
                    // SUCCESS draws a check mark. Any other non-waiting phase draws a circle with
                    // an exclamation mark.
                    if (visible == RouteTileDetailPhase.SUCCESS) {
                        drawPath(
                            path = Path().apply {
                                // Points are fractions of the 24 dp canvas, so the check mark
                                // scales with the canvas size.
                                moveTo(size.width * 0.15f, size.height * 0.52f)
                                lineTo(size.width * 0.40f, size.height * 0.76f)
                                lineTo(size.width * 0.86f, size.height * 0.22f)
                            },
                            color = stroke,
                            style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round),
                        )
                    } else {
                        drawCircle(stroke, style = Stroke(width = 1.7.dp.toPx()))
                        drawLine(
                            stroke,
                            Offset(center.x, size.height * 0.24f),
                            Offset(center.x, size.height * 0.56f),
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        drawCircle(
                            stroke,
                            radius = 1.2.dp.toPx(),
                            center = Offset(center.x, size.height * 0.75f),
                        )
                    }
                }
            }
            // The label comes from visible rather than phase, so the text stays in step with the
            // icon during fade-out.
            Text(
                text = visible.label(),
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

@Composable
private fun RouteLoadingCar(animate: Boolean, reducedMotion: Boolean) {
    // 以约 30fps 驱动小车动画，仅在界面处于 STARTED 时运行；
    // 系统关闭动画时停在中间位置显示静态车辆。
    val progress = remember { mutableFloatStateOf(0.5f) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Changing the motion setting or the lifecycle owner restarts the effect. When reduced motion
    // is on, the car is pinned at the midpoint.
    LaunchedEffect(animate, reducedMotion, lifecycleOwner) {
        if (reducedMotion) {
            progress.floatValue = 0.5f
            return@LaunchedEffect
        }
        if (!animate) return@LaunchedEffect
        // The loop is cancelled whenever the lifecycle drops below STARTED. When it restarts,
        // origin is reset, so the car begins again from the left edge.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val origin = SystemClock.elapsedRealtime()
            while (isActive) {
                // One lap takes 2400 ms. For example, 3600 ms elapsed gives 3600 % 2400 = 1200,
                // and 1200 / 2400 = 0.5, which is mid-road.
                progress.floatValue = (SystemClock.elapsedRealtime() - origin) % 2_400L / 2_400f
                // A 34 ms delay gives roughly 29 frames per second.
                delay(34L)
            }
        }
    }

    Canvas(
        Modifier
            .size(72.dp, 30.dp)
            .testTag("route_tile_loading_car")
            .semantics {
                contentDescription =
                    if (reducedMotion) "向右的小车" else "向右行驶的小车"
            },
    ) {
        // Drawing coordinates below are written in dp and scaled by unit, so the drawing stays the
        // same size on different screen densities.
        val unit = 1.dp.toPx()
        // 底部的虚线表示道路。
        drawLine(
            color = Color.White.copy(alpha = 0.35f),
            start = Offset(0f, 27f * unit),
            end = Offset(size.width, 27f * unit),
            strokeWidth = unit,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f * unit, 5f * unit)),
        )
        val completed = progress.floatValue
        val alpha = if (reducedMotion) {
            1f
        } else {
            // The car fades in and out near the ends of the road. At completed = 0.05, alpha is
            // min(0.05, 0.95) × 8 = 0.4. Alpha is fully opaque from 0.125 to 0.875.
            minOf(1f, minOf(completed, 1f - completed) * 8f)
        }
        val tint = Color.White.copy(alpha = 0.95f * alpha)
        // x runs from 12 to 60 dp. With a body half-width of 10.5 dp, the car stays between 1.5
        // and 70.5 dp, inside the 72 dp canvas.
        val x = 12f + completed * 48f
        // The origin moves to the car's centre. The body spans y -5 to 5 dp, which is 10 to 20 dp
        // on the canvas, and the wheels reach down to 22.7 dp, above the road at 27 dp.
        translate(left = x * unit, top = 15f * unit) {
            drawPath(
                path = Path().apply {
                    moveTo(-10.5f * unit, 4f * unit)
                    lineTo(-10f * unit, -1f * unit)
                    lineTo(-7f * unit, -5f * unit)
                    lineTo(2f * unit, -5f * unit)
                    lineTo(6f * unit, -1f * unit)
                    lineTo(10.5f * unit, 0f)
                    lineTo(10.5f * unit, 5f * unit)
                    lineTo(-10.5f * unit, 5f * unit)
                    close()
                },
                color = tint,
            )
            // The window and tyres use the card's background colour, so they read as cut-outs in
            // the white body.
            val wheel = Color(0xFF1B2D28).copy(alpha = alpha)
            drawPath(
                path = Path().apply {
                    moveTo(-6f * unit, -3.4f * unit)
                    lineTo(1f * unit, -3.4f * unit)
                    lineTo(4f * unit, -1f * unit)
                    lineTo(-7.5f * unit, -1f * unit)
                    close()
                },
                color = wheel,
            )
            // There are two wheels at ±6 dp. Each is drawn as a dark tyre with a small tinted hub
            // on top.
            listOf(-6f, 6f).forEach { wheelX ->
                drawCircle(wheel, radius = 2.7f * unit, center = Offset(wheelX * unit, 5f * unit))
                drawCircle(tint, radius = 1.2f * unit, center = Offset(wheelX * unit, 5f * unit))
            }
        }
    }
}

@Composable
private fun rememberSystemReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // If the setting is missing, the default is 1, so reduced motion is reported only when the
    // animator duration scale is exactly 0.
    val state = remember(resolver) {
        mutableStateOf(
            Settings.Global.getFloat(
                resolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f,
        )
    }
    DisposableEffect(resolver) {
        // A main-looper handler delivers onChange on the main thread, where the Compose state is
        // written.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                state.value = Settings.Global.getFloat(
                    resolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) == 0f
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Unregistering on dispose stops the resolver from calling back into state that is no
        // longer used.
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return state.value
}
