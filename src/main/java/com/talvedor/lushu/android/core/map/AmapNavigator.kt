package com.talvedor.lushu.android.core.map

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt

object AmapNavigator {
    /**
     * Waypoint caps passed to thinWaypoints through waypointLimit: 16 when online and 3 when
     * offline.
     */
    const val MAX_WAYPOINTS = 16
    const val MAX_WAYPOINTS_OFFLINE = 3

    // 无网络且设备没装高德时的失败提示。
    const val OFFLINE_NO_AMAP_MESSAGE = "没有网络，也没有安装高德地图，暂时不能导航"

    // 没网但设备已装高德：仍用 scheme 打开高德；途经点被精简时改用 OFFLINE_THINNED_HINT。
    const val OFFLINE_OPENED_HINT = "没有网络，已用高德的离线地图规划路线"
    const val OFFLINE_THINNED_HINT = "没有网络，已按离线方式只带上主要途经点，建议连网后再导航一次"

    data class NavPoint(
        val name: String,
        val latitude: Double,
        val longitude: Double,
        // true = 坐标已是 GCJ-02（高德/国内坐标系）；false = 原始 WGS-84，normalize 内部转换。
        val isGcj02: Boolean = false,
    )

    /**
     * userHint is non-null only for Failed and OpenedAppOffline, which return their message.
     * OpenedApp and OpenedWeb inherit the null default.
     */
    sealed interface Result {
        val userHint: String?
            get() = null

        data object OpenedApp : Result
        data object OpenedWeb : Result
        data class Failed(val message: String) : Result {
            override val userHint: String get() = message
        }

        // 无网络 + 设备已装高德：已用 scheme 拉起高德。message 是给用户的提示
        //（如有途经点被精简，会说明只带上了主要途经点）。
        data class OpenedAppOffline(val message: String) : Result {
            override val userHint: String get() = message
        }
    }

    private const val AMAP_PACKAGE = "com.autonavi.minimap"
    private const val SOURCE_APPLICATION = "pingtoulushu"

    /**
     * Detects Amap only by looking up its package name. A missing package surfaces as
     * NameNotFoundException and maps to false.
     */
    fun isAmapInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(AMAP_PACKAGE, 0)
        true
    } catch (ignored: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * offline defaults to the current network check, and callers can pass it explicitly to force
     * either path. An invalid start or end aborts the call, but invalid waypoints are only
     * dropped.
     */
    fun openRoutePlan(
        context: Context,
        start: NavPoint,
        end: NavPoint,
        waypoints: List<NavPoint> = emptyList(),
        offline: Boolean = !context.hasUsableInternetNetwork(),
    ): Result {
        val s = normalize(start, "起点") ?: return Result.Failed("起点位置不完整，暂时无法导航")
        val e = normalize(end, "终点") ?: return Result.Failed("终点位置不完整，暂时无法导航")
        // Waypoints that fail normalize are dropped silently. The fallback label still uses the
        // original position, so an unnamed third entry is labelled with index 3 even if an earlier
        // entry was dropped.
        val routeWaypoints = waypoints.mapIndexedNotNull { index, waypoint ->
            normalize(waypoint, "途经点${index + 1}")
        }
        // Thinning happens before the install check, so the scheme URL and the web fallback both
        // receive the same reduced list.
        val requestedWaypoints = thinWaypoints(routeWaypoints, waypointLimit(offline))
        val amapInstalled = isAmapInstalled(context)

        // 纯离线且没装高德：无可用的导航方式。
        if (offline && !amapInstalled) {
            return Result.Failed(OFFLINE_NO_AMAP_MESSAGE)
        }

        if (amapInstalled) {
            val url = buildSchemeUrl(s, e, requestedWaypoints)
            // 拉起高德失败时：离线直接失败，联网则退回网页导航。
            return try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // thinned compares the thinned list against the valid waypoints only, so waypoints
                // dropped by normalize never trigger OFFLINE_THINNED_HINT.
                if (offline) {
                    Result.OpenedAppOffline(offlineHint(thinned = requestedWaypoints.size < routeWaypoints.size))
                } else {
                    Result.OpenedApp
                }
            } catch (ignored: ActivityNotFoundException) {
                if (offline) Result.Failed(OFFLINE_NO_AMAP_MESSAGE) else openWeb(context, s, e, requestedWaypoints)
            }
        }

        // Reached only when online and Amap is absent. Offline-without-Amap already returned, and
        // the installed branch always returns.
        return openWeb(context, s, e, requestedWaypoints)
    }

    fun openDestination(
        context: Context,
        destination: NavPoint,
        offline: Boolean = !context.hasUsableInternetNetwork(),
    ): Result {
        val dest = normalize(destination, "目的地") ?: return Result.Failed("目的地位置不完整，暂时无法导航")
        val amapInstalled = isAmapInstalled(context)

        if (offline && !amapInstalled) return Result.Failed(OFFLINE_NO_AMAP_MESSAGE)

        if (amapInstalled) {
            // Only destination fields are sent here, unlike the route URL built by buildSchemeUrl.
            val url = "androidamap://route/plan/?" + listOf(
                "sourceApplication=" + SOURCE_APPLICATION,
                "dlat=" + coord(dest.latitude),
                "dlon=" + coord(dest.longitude),
                "dname=" + encode(dest.name),
                "dev=0",
                "t=0",
            ).joinToString("&")
            return try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                if (offline) Result.OpenedAppOffline(OFFLINE_OPENED_HINT) else Result.OpenedApp
            } catch (ignored: ActivityNotFoundException) {
                // Offline, a failed launch returns the no-Amap failure without trying the web
                // page. Online, it tries the browser page with only a to parameter.
                if (offline) Result.Failed(OFFLINE_NO_AMAP_MESSAGE) else return try {
                    val target = webPoint(dest)
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://uri.amap.com/navigation?to=$target&mode=car&policy=1&src=$SOURCE_APPLICATION"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    Result.OpenedWeb
                } catch (notFound: ActivityNotFoundException) {
                    Result.Failed("没有可用的地图或浏览器打开导航")
                }
            }
        }

        return try {
            val target = webPoint(dest)
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://uri.amap.com/navigation?to=$target&mode=car&policy=1&src=$SOURCE_APPLICATION"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Result.OpenedWeb
        } catch (ignored: ActivityNotFoundException) {
            Result.Failed("没有可用的地图或浏览器打开导航")
        }
    }

    /**
     * Returns null for unusable coordinates so callers can abort or skip. Otherwise the result is
     * always GCJ-02 with a trimmed, non-empty name.
     */
    private fun normalize(point: NavPoint, fallbackName: String): NavPoint? {
        if (!point.latitude.isFinite() || !point.longitude.isFinite()) return null
        // Exactly (0,0) is treated as an unset location rather than a real point.
        if (point.latitude == 0.0 && point.longitude == 0.0) return null
        // Points already flagged GCJ-02 pass through unchanged, so they are never converted twice.
        val gcj = if (point.isGcj02) point else {
            val c = CoordinateTransform.wgs84ToGcj02(point.latitude, point.longitude)
            point.copy(latitude = c.latitude, longitude = c.longitude, isGcj02 = true)
        }
        return gcj.copy(name = gcj.name.trim().ifEmpty { fallbackName })
    }

    /** 离线提示文案：途经点被精简时给出对应说明。 */
    internal fun offlineHint(thinned: Boolean): String =
        if (thinned) OFFLINE_THINNED_HINT else OFFLINE_OPENED_HINT

    /** 返回按原顺序均匀抽样后的点（包含首尾）。 */
    internal fun thinWaypoints(points: List<NavPoint>, limit: Int = MAX_WAYPOINTS): List<NavPoint> {
        // A non-positive limit yields no waypoints rather than an error.
        if (limit <= 0) return emptyList()
        if (points.size <= limit) return points
        // limit == 1 时下面的均匀抽样会除以 0；只取首个点。
        if (limit == 1) return listOf(points.first())
        // The first and last points are kept and the rest spread evenly. For example, 10 points
        // with limit 3 give step 9/2 = 4.5 and indices 0, round(4.5) = 5 and round(9.0) = 9.
        val step = (points.size - 1).toDouble() / (limit - 1)
        return (0 until limit).map { points[(it * step).roundToInt()] }
    }

    internal fun waypointLimit(offline: Boolean): Int =
        if (offline) MAX_WAYPOINTS_OFFLINE else MAX_WAYPOINTS

    /**
     * Coordinates are formatted by coord and names are URL-encoded. The vian count is sent even
     * when it is 0.
     */
    private fun buildSchemeUrl(start: NavPoint, end: NavPoint, via: List<NavPoint>): String {
        val parts = mutableListOf(
            "sourceApplication=" + SOURCE_APPLICATION,
            "slat=" + coord(start.latitude),
            "slon=" + coord(start.longitude),
            "sname=" + encode(start.name),
            "dlat=" + coord(end.latitude),
            "dlon=" + coord(end.longitude),
            "dname=" + encode(end.name),
            "dev=0",
            "t=0",
            "vian=" + via.size,
        )
        // The three via lists are joined with | in the same order, so the nth longitude, latitude
        // and name describe one waypoint. With no waypoints, each list becomes an empty value.
        parts += "vialons=" + via.joinToString("|") { coord(it.longitude) }
        parts += "vialats=" + via.joinToString("|") { coord(it.latitude) }
        parts += "vianames=" + via.joinToString("|") { encode(it.name) }
        return "androidamap://route/plan/?" + parts.joinToString("&")
    }

    private fun openWeb(context: Context, start: NavPoint, end: NavPoint, via: List<NavPoint>): Result {
        val parts = mutableListOf<String>()
        parts += "from=" + webPoint(start)
        parts += "to=" + webPoint(end)
        // Unlike the scheme URL, the web URL leaves out via entirely when there are no waypoints.
        if (via.isNotEmpty()) {
            parts += "via=" + via.joinToString("|") { webPoint(it) }
        }
        parts += "mode=car"
        parts += "policy=1"
        parts += "src=" + SOURCE_APPLICATION
        val url = "https://uri.amap.com/navigation?" + parts.joinToString("&")
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Result.OpenedWeb
        } catch (ignored: ActivityNotFoundException) {
            Result.Failed("没有可用的浏览器打开导航页")
        }
    }

    /**
     * Order is longitude, latitude, then the encoded name, separated by commas. Coordinates use
     * Double's default string form here rather than coord.
     */
    private fun webPoint(p: NavPoint): String =
        "${p.longitude},${p.latitude},${encode(p.name)}"

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale is.
     */
    private fun coord(value: Double): String = "%.8f".format(Locale.US, value)

    /**
     * URLEncoder form-encodes the text, so spaces become + and any | or comma inside a name is
     * percent-escaped and cannot split a list.
     */
    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8.name())

    /** 把待导航点按「沿路顺序」排序：按每点在路线上的最近顶点下标升序。
     *  路线缺失/过短 → 原序直出。稳定排序：同最近下标并列保持原顺序。
     */
    fun <T> sortAlongPolyline(
        items: List<T>,
        polyline: List<DoubleArray>, // 每个点 [lat, lng]
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<T> {
        // With fewer than two vertices there is no route to order by, so the input list is
        // returned as is.
        if (polyline.size < 2) return items
        // sortedBy is stable, so items nearest the same vertex keep their input order. Distance is
        // measured in raw degrees, not metres.
        return items.sortedBy { item -> nearestIndex(polyline, latOf(item), lngOf(item)) }
    }

    // 按到各顶点的平方距离取最近顶点下标，不插值到线段；不足两个分量的顶点跳过。
    internal fun nearestIndex(polyline: List<DoubleArray>, lat: Double, lng: Double): Int {
        // If no vertex has at least two components, the loop never updates best and index 0 is
        // returned.
        var best = 0
        var bestDist = Double.MAX_VALUE
        for ((i, p) in polyline.withIndex()) {
            if (p.size < 2) continue
            val dLat = p[0] - lat
            val dLng = p[1] - lng
            val d = dLat * dLat + dLng * dLng
            if (d < bestDist) {
                best = i
                bestDist = d
            }
        }
        return best
    }
}
