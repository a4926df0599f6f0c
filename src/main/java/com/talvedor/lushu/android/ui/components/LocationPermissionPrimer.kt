/*
 * Decides when to show a screen that explains location use before the system permission prompt,
 * and draws that screen as a dialog. The top-level helpers are pure checks. One reads whether fine
 * or coarse location is currently granted. One applies a three-day throttle to the time the user
 * last deferred. One combines the grant state with a recorded denial flag. The composable only
 * reports the user's choice through onConfirm or onLater; it requests nothing and stores nothing,
 * so callers launch the system request after onConfirm and record the deferral time after onLater.
 */
package com.talvedor.lushu.android.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

/** 当前已拿到定位权限(任一精度)。 */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** 默认频控:上次延后距今超过 3 天再问。 */
private const val LOCATION_PRIMER_INTERVAL_MILLIS = 3L * 24 * 3600 * 1000

/** 默认的用途说明(首页场景)。 */
val locationPrimerBenefits: List<String> = listOf(
    "识别当前城市，首页内容更贴近出发地",
    "加载当前位置附近真实可用的自驾线路",
)

/** 地图场景的用途说明。 */
val locationPrimerMapBenefits: List<String> = listOf("地图上显示你的位置，随时知道自己走到哪")

/** 默认频控判定:从未延后过 → 该问;延后距今 ≥ 间隔 → 再问。 */
fun locationPrimerDue(lastDeferredAt: Long?, nowMillis: Long): Boolean {
    // A null timestamp means the user has never deferred, so the primer is due right away.
    val last = lastDeferredAt ?: return true
    // The interval is 259,200,000 ms (3 × 24 × 3600 × 1000). After deferring at time 0, the primer
    // is due again from 259,200,000 onward, that exact moment included. If the clock has moved
    // backward, the difference is negative and the primer stays not due.
    return nowMillis - last >= LOCATION_PRIMER_INTERVAL_MILLIS
}

/** 权限拒绝态:没权限且用户记录过拒绝。 */
fun shouldShowLocationDenied(hasPermission: Boolean, recordedDenied: Boolean): Boolean =
    !hasPermission && recordedDenied

/** 定位权限前置说明:在系统授权弹窗之前先讲清定位的用途。 */
@Composable
fun LocationPermissionPrimer(
    onConfirm: () -> Unit,
    onLater: () -> Unit,
    usageLines: List<String> = locationPrimerBenefits,
) {
    // A back press or a tap outside the card calls onLater, so dismissing counts the same as the
    // "not now" button. Platform default width is turned off so the inner Box can fill the screen
    // and set its own margins.
    Dialog(
        onDismissRequest = onLater,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The full-size Box, its large vertical padding and bottom alignment keep the card
        // floating above the bottom edge instead of sitting in the center.
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 120.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The shadow and the background use the same 20 dp rounded shape, so the shadow
            // follows the card's corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(elevation = 18.dp, shape = RoundedCornerShape(20.dp))
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(20.dp))
                    .padding(horizontal = 17.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(PtlsSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon badge: a lightly tinted square behind the brand-colored locate icon.
                Box(
                    modifier = Modifier.size(46.dp).background(PtlsColors.brandGreenLight.copy(alpha = 0.10f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    PtlsFinalIcon(PtlsFinalIcon.MapLocate, Modifier.size(22.dp), tint = PtlsColors.brandGreen)
                }

                Text(
                    text = "开启定位，路上更好用",
                    style = MaterialTheme.typography.titleLarge,
                    color = PtlsColors.bodyText,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Tells the user that a system prompt comes next, so this dialog is meant to be
                // shown before the real request, not in place of it.
                Text(
                    text = "接下来系统会问你要位置权限，它用来：",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )

                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each usage line gets one check-marked row; an empty list leaves this column
                    // empty.
                    usageLines.forEach { line ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A null content description leaves the check mark decorative for
                            // accessibility, since the text beside it carries the meaning.
                            Icon(Icons.Default.Check, null, Modifier.size(13.dp), tint = PtlsColors.success)
                            Text(line, color = PtlsColors.secondaryText, fontSize = 12.sp)
                        }
                    }
                }

                // The background comes before clickable and the padding comes after it, so the
                // green fill and the tap area both cover the whole button, including its vertical
                // padding.
                Text(
                    text = "好的，开启定位",
                    style = MaterialTheme.typography.labelLarge,
                    color = PtlsColors.inverseText,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().background(PtlsColors.brandGreen, RoundedCornerShape(12.dp))
                        .clickable(onClick = onConfirm).padding(vertical = 13.dp),
                )
                // Secondary action with no fill; it calls the same onLater as dismissing the
                // dialog.
                Text(
                    text = "暂不开启（看线路不受影响）",
                    style = MaterialTheme.typography.labelLarge,
                    color = PtlsColors.tertiaryText,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onLater).padding(vertical = 9.dp),
                )
            }
        }
    }
}
