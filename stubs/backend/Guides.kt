// Part of the backend stand-in: route guides, journeys, paths, POIs, metrics, elevation, map assets and
// offline packages, computed from the seed data. Access follows the app's rules: day 1 is a preview for
// everyone; the rest needs sign-in and a free route, membership or a route entitlement.
package com.talvedor.lushu.backend

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object Guides {
    private val SEASONS = listOf("", "春季", "夏季", "秋季", "冬季")
    private val SEASON_CODES = listOf("", "spring", "summer", "autumn", "winter")

    fun route(id: Int?): SeedRoute = State.routes[id] ?: throw notFound("线路")
    fun mainJourneyId(r: SeedRoute) = r.id * 100
    fun journeyId(r: SeedRoute, day: Int) = r.id * 100 + day
    fun dateId(r: SeedRoute, day: Int) = r.id * 1000 + day

    /** The route and 1-based day of a day's journey id, or of the route's main journey (day 0). */
    fun byJourney(id: Int?): Pair<SeedRoute, Int> {
        val r = State.routes[(id ?: 0) / 100] ?: throw notFound("行程")
        val day = id!! % 100
        if (day > r.days.size) throw notFound("行程")
        return r to day
    }

    fun dayOfDate(r: SeedRoute, dateId: Int?): Int =
        (1..r.days.size).firstOrNull { dateId(r, it) == dateId } ?: throw Fail(23201, "日程参数有误")

    fun entitled(u: User?, r: SeedRoute) = u != null && r.id in u.routes && u.routes[r.id].let { it == null || today() < it }
    fun hasAccess(u: User?, r: SeedRoute) = u != null && (r.free || u.member || entitled(u, r))
    fun dayOpen(u: User?, r: SeedRoute, day: Int) = day == 1 || hasAccess(u, r)
    fun requireDay(u: User?, r: SeedRoute, day: Int) { if (!dayOpen(u, r, day)) throw if (u == null) loginExpired() else noEntitlement() }
    fun requireRoute(u: User?, r: SeedRoute) { if (!hasAccess(u, r)) throw if (u == null) loginExpired() else noEntitlement() }

    fun dayPois(r: SeedRoute, day: Int): List<SeedPoi> = r.days[day - 1].pois.mapNotNull { State.pois[it] }
    fun routePois(r: SeedRoute): List<SeedPoi> = (1..r.days.size).flatMap { dayPois(r, it) }.distinctBy { it.id }
    fun dayMetres(r: SeedRoute, day: Int): Long = r.days[day - 1].path.zipWithNext(::metres).sum().toLong()
    fun routeMetres(r: SeedRoute): Long = (1..r.days.size).sumOf { dayMetres(r, it) }
    fun dayWords(r: SeedRoute, day: Int): Int = r.days[day - 1].let { d -> d.title.length + d.description.length + dayPois(r, day).sumOf { it.description.length + it.title.length } }
    fun routeWords(r: SeedRoute): Int = r.title.length + r.summary.length + (1..r.days.size).sumOf { dayWords(r, it) }
    fun version(r: SeedRoute) = "v" + r.updatedAt.filter(Char::isDigit).take(12)
    fun cover(r: SeedRoute) = "routes/${r.id}/cover.png"
    fun seasonText(r: SeedRoute) = r.seasons.joinToString(" · ") { SEASONS.getOrElse(it) { "" } }
    fun routePath(r: SeedRoute): List<List<Double>> = r.days.flatMap { it.path }.distinct()
    fun km(metres: Long) = Math.round(metres / 100.0) / 10.0

    /** Everything a search or listing matches a keyword against. */
    fun matches(r: SeedRoute, keyword: String): Boolean = keyword.isBlank() || listOf(r.title, r.subTitle, r.summary, r.region, r.departureCity, r.destinationCity)
        .plus(r.tags).plus(routePois(r).map { it.title }).plus(r.days.map { it.title }).any { it.contains(keyword.trim(), ignoreCase = true) }

    fun metrics(r: SeedRoute) = obj(
        "available" to true, "routeId" to r.id, "distanceMeters" to routeMetres(r), "dayCount" to r.days.size,
        "poiCount" to routePois(r).size, "guideWordCount" to routeWords(r), "version" to version(r),
    )

    fun tagGroups(r: SeedRoute) = listOf(
        obj("id" to 1, "groupCode" to "season", "groupName" to "季节", "selectionMode" to "MULTIPLE", "maxSelections" to 4,
            "tags" to r.seasons.map { obj("id" to 10 + it, "tagCode" to SEASON_CODES[it], "tagName" to SEASONS[it]) }),
        obj("id" to 2, "groupCode" to "theme", "groupName" to "主题", "selectionMode" to "MULTIPLE", "maxSelections" to 5,
            "tags" to r.tags.map { obj("id" to 100 + (it.hashCode() and 0xfff), "tagCode" to it, "tagName" to it) }),
    )

    /** A route as the app's lists read it (home, search, recommendations, map, my routes). */
    fun card(r: SeedRoute): MutableMap<String, Any?> {
        val centre = routePath(r).let { p -> listOf(p.map { it[0] }.average(), p.map { it[1] }.average()) }
        return linkedMapOf(
            "id" to r.id, "routeId" to r.id, "guideId" to r.id, "routeCode" to r.id, "type" to "03", "productType" to "03",
            "title" to r.title, "subTitle" to r.subTitle, "summary" to r.summary, "coverImgPath" to cover(r),
            "price" to r.price, "isfree" to r.free, "isFree" to r.free, "onsale" to true, "region" to r.region,
            "season" to seasonText(r), "seasons" to r.seasons, "departureCity" to r.departureCity, "destinationCity" to r.destinationCity,
            "canonicalDepartureCity" to r.departureCity, "canonicalDestinationCity" to r.destinationCity,
            "updatedAt" to r.updatedAt, "dayCount" to r.days.size, "poiCount" to routePois(r).size, "wordCount" to routeWords(r),
            "distanceKm" to km(routeMetres(r)), "mainJourneyId" to mainJourneyId(r), "travelType" to 0,
            "lng" to centre[0], "lat" to centre[1], "tagGroups" to tagGroups(r), "metrics" to metrics(r),
        )
    }

    /** The legacy detail: the card plus intro content, map previews and the caller's entitlement. */
    fun detail(u: User?, r: SeedRoute): Map<String, Any?> = card(r) + mapOf(
        "detailImgPath" to "routes/${r.id}/detail.png", "lineBgImage" to cover(r), "isContainPdf" to true,
        "routeMapPreviewUrl" to "routes/${r.id}/map-preview.png", "routeMapPreviewWidth" to 1024, "routeMapPreviewHeight" to 768,
        "mapImgPath" to "routes/${r.id}/map.png",
        "entitlementStatus" to when { u == null -> null; r.free -> "ACTIVE"; u.member -> "LIFETIME"; entitled(u, r) -> "ACTIVE"; else -> "LOCKED" },
        "routeEntitlementEndDate" to u?.routes?.get(r.id)?.toString(),
        "detailRichContent" to obj(
            "schemaVersion" to "managed-rich-content/v1",
            "blocks" to listOf(
                obj("type" to "heading", "level" to 2, "text" to "线路概览"),
                obj("type" to "paragraph", "segments" to listOf(obj("text" to r.summary))),
                obj("type" to "orderedList", "items" to r.days.map { it.title }),
                obj("type" to "image", "assetPath" to "routes/${r.id}/detail.png", "alt" to r.title, "caption" to r.subTitle),
            ),
        ),
    )

    fun access(u: User?, r: SeedRoute): JsonObject {
        if (u == null) return obj("entitled" to false, "accessState" to "LOCKED", "entitlementType" to "NONE", "startAt" to null, "endAt" to null)
        val end = u.routes[r.id]
        val (state, type, kind) = when {
            r.free -> Triple("FREE", "FREE", "PERMANENT")
            u.member -> Triple("LIFETIME_MEMBER", "MEMBERSHIP", "PERMANENT")
            entitled(u, r) -> Triple("ROUTE_ENTITLEMENT", "ROUTE", if (end == null) "PERMANENT" else "DAY_INCLUSIVE")
            else -> Triple("LOCKED", "NONE", "NONE")
        }
        return obj(
            "entitled" to (state != "LOCKED"), "accessState" to state, "entitlementType" to type,
            "startAt" to if (state == "LIFETIME_MEMBER") u.memberSince else null,
            "endAt" to if (kind == "DAY_INCLUSIVE") "$end 00:00:00" else null,
            "expiryContractVersion" to 2, "expiryKind" to kind,
            "validUntilExclusive" to if (kind == "DAY_INCLUSIVE") "${end}T00:00:00+08:00" else null,
        )
    }

    fun native(u: User?, r: SeedRoute) = obj(
        "routeId" to r.id, "guideId" to r.id, "title" to r.title, "subTitle" to r.subTitle, "summary" to r.summary,
        "coverImgPath" to cover(r), "detailImgPath" to "routes/${r.id}/detail.png", "travelType" to 0, "season" to seasonText(r),
        "departureCity" to r.departureCity, "destinationCity" to r.destinationCity,
        "canonicalDepartureCity" to r.departureCity, "canonicalDestinationCity" to r.destinationCity, "region" to r.region,
        "price" to r.price, "published" to true, "free" to r.free, "dayCount" to r.days.size, "poiCount" to routePois(r).size,
        "updatedAt" to r.updatedAt, "version" to version(r), "access" to access(u, r),
        "resources" to obj(
            "detailImageAvailable" to true, "detailRichContentAvailable" to true, "highResolutionMapAvailable" to true,
            "pdfGuideAvailable" to true, "poiAvailable" to true,
        ),
    )

    fun routeMetrics(r: SeedRoute) = obj(
        "routeId" to r.id, "available" to true, "distanceMeters" to routeMetres(r), "distanceSource" to "KML_POLYLINE",
        "trackPointCount" to routePath(r).size, "dayCount" to r.days.size, "poiCount" to routePois(r).size,
        "photoCount" to photos(r).size, "guideWordCount" to routeWords(r), "updatedAt" to r.updatedAt, "version" to version(r),
    )

    fun dayMetrics(r: SeedRoute, day: Int) = obj(
        "routeId" to r.id, "journeyId" to journeyId(r, day), "dayIndex" to day, "available" to true,
        "distanceMeters" to dayMetres(r, day), "distanceSource" to "KML_POLYLINE", "trackPointCount" to r.days[day - 1].path.size,
        "dayCount" to 1, "poiCount" to dayPois(r, day).size, "guideWordCount" to dayWords(r, day), "photoCount" to null,
        "updatedAt" to r.updatedAt, "version" to version(r),
    )

    fun photos(r: SeedRoute): List<JsonObject> = (listOf(cover(r) to r.title) + routePois(r).map { "poi/${it.id}.png" to it.title })
        .mapIndexed { i, (path, title) -> obj("id" to "${r.id}-$i", "filePath" to path, "title" to title, "updatedAt" to r.updatedAt) }

    fun dayItem(r: SeedRoute, day: Int): Map<String, Any?> {
        val d = r.days[day - 1]
        val pois = dayPois(r, day)
        return linkedMapOf(
            "id" to journeyId(r, day), "journeyId" to journeyId(r, day), "dateId" to dateId(r, day), "dayIndex" to day,
            "journeyType" to 1, "name" to d.title, "title" to d.title, "description" to d.description,
            "startName" to d.title.substringBefore(" - "), "endName" to d.title.substringAfterLast(" - "),
            "mileage" to km(dayMetres(r, day)), "drivingDuration" to d.hours, "poiCount" to pois.size,
            "freeSpotsAccount" to pois.count { it.type == "01" }, "paidSpotsAccount" to pois.count { it.type == "02" },
            "boardAccount" to pois.count { it.type == "03" || it.type == "04" }, "wordCount" to dayWords(r, day),
        )
    }

    fun journeys(u: User?, r: SeedRoute, journeyType: Int, signedIn: Boolean): JsonObject {
        if (journeyType != 1) return obj("count" to 0, "journeyList" to emptyList<Any>())
        val n = r.days.size
        if (!signedIn) return obj(
            "mainJourneyId" to mainJourneyId(r), "count" to n, "access" to false,
            "firstDayFullPreview" to (n >= 2), "journeyList" to listOf(dayItem(r, 1)),
        )
        val full = hasAccess(u, r)
        val locked = (1..n).filterNot { dayOpen(u, r, it) }
        return obj(
            "mainJourneyId" to mainJourneyId(r), "count" to n, "dayCount" to n, "access" to full, "hasAccess" to full,
            "isPurchased" to entitled(u, r), "firstDayFullPreview" to (!full && n >= 2),
            "journeyList" to (1..n).filter { dayOpen(u, r, it) }.map { dayItem(r, it) },
            "daySummaries" to (1..n).map { day ->
                obj(
                    "journeyId" to journeyId(r, day), "dayIndex" to day, "dateId" to dateId(r, day), "title" to r.days[day - 1].title,
                    "durationText" to "约 ${r.days[day - 1].hours} 小时", "distanceMeters" to dayMetres(r, day).toString(),
                    "poiCount" to dayPois(r, day).size, "guideWordCount" to dayWords(r, day).toString(),
                    "metricsAvailable" to true, "locked" to (day in locked),
                )
            },
            "lockedSummary" to obj(
                "lockedDayCount" to locked.size, "lockedPoiCount" to locked.sumOf { dayPois(r, it).size },
                "lockedGuideWordCount" to locked.sumOf { dayWords(r, it) }.toString(), "metricsAvailable" to true,
            ),
        )
    }

    fun poi(p: SeedPoi, r: SeedRoute? = null, day: Int? = null, sort: Int? = null): MutableMap<String, Any?> = linkedMapOf(
        "id" to p.id.toString(), "pointId" to p.id.toString(), "poiId" to p.id.toString(), "title" to p.title, "name" to p.title,
        "poiType" to p.type, "type" to p.type, "latitude" to p.lat, "longitude" to p.lng, "elevation" to p.ele,
        "description" to p.description, "filePath" to "poi/${p.id}.png", "imgPath" to "poi/${p.id}.png",
        "sortOrder" to sort, "guideId" to r?.id, "guidesId" to r?.id, "routeTitle" to r?.title, "dayIndex" to day,
    )

    /** Where a POI appears: each route and day that lists it. */
    fun placesOf(poiId: Long): List<Pair<SeedRoute, Int>> = State.seed.routes.flatMap { r -> (1..r.days.size).filter { poiId in r.days[it - 1].pois }.map { r to it } }

    fun dayDetail(r: SeedRoute, day: Int): List<JsonObject> = listOf(
        obj("id" to "day-${journeyId(r, day)}", "name" to r.days[day - 1].title, "description" to r.days[day - 1].description,
            "filePath" to "routes/${r.id}/day$day.png", "lightSeq" to 0),
    ) + dayPois(r, day).mapIndexed { i, p -> j(poi(p, r, day, i + 1) + ("lightSeq" to i + 1)) as JsonObject }

    /** A path as the app's route path reader takes it: [latitude, longitude] pairs (the seed keeps [longitude, latitude, elevation]). */
    fun latLng(path: List<List<Double>>) = path.map { listOf(it[1], it[0]) }
    fun dayPath(r: SeedRoute, day: Int) = obj("journeyId" to journeyId(r, day), "dateId" to dateId(r, day), "path" to latLng(r.days[day - 1].path))
    fun routePathByDay(r: SeedRoute) = obj("journeyId" to mainJourneyId(r), "path" to (1..r.days.size).associate { "$it" to latLng(r.days[it - 1].path) })

    /** Samples the path every few kilometres: distance, elevation and position of each sample. */
    fun elevation(r: SeedRoute, days: List<Int>): JsonObject {
        var total = 0.0
        val points = mutableListOf<JsonObject>()
        val labels = mutableListOf<JsonObject>()
        days.forEach { day ->
            var dayKm = 0.0
            labels += obj("distanceKm" to total, "dayIndex" to day, "text" to "D$day")
            r.days[day - 1].path.zipWithNext().forEachIndexed { segment, (a, b) ->
                val stepKm = metres(a, b) / 1000 / 8
                (if (segment == 0) 0..8 else 1..8).forEach { s ->
                    val t = s / 8.0
                    points += obj(
                        "distanceKm" to Math.round((total + dayKm + s * stepKm) * 100) / 100.0,
                        "elevationM" to Math.round(a[2] + (b[2] - a[2]) * t).toDouble(),
                        "lat" to a[1] + (b[1] - a[1]) * t, "lng" to a[0] + (b[0] - a[0]) * t, "breakBefore" to false,
                        "dayDistanceKm" to Math.round((dayKm + s * stepKm) * 100) / 100.0,
                    )
                }
                dayKm += stepKm * 8
            }
            total += dayKm
        }
        val heights = points.map { it["elevationM"].text()!!.toDouble() }
        return obj(
            "status" to "AVAILABLE", "version" to version(r), "generatedAt" to r.updatedAt, "routeId" to r.id,
            "summary" to obj("distanceKm" to Math.round(total * 10) / 10.0, "minElevationM" to heights.min(), "maxElevationM" to heights.max()),
            "points" to points, "labels" to labels, "labelsVersion" to "1",
        )
    }

    fun navigation(r: SeedRoute, day: Int, selected: List<Long>): JsonObject {
        val path = r.days[day - 1].path
        val stops = dayPois(r, day).filter { it.id in selected }
            .map { obj("type" to "poi", "poiId" to it.id, "poiName" to it.title, "latitude" to it.lat, "longitude" to it.lng) }
            .ifEmpty { listOf(path[path.size / 2].let { obj("type" to "route", "latitude" to it[1], "longitude" to it[0]) }) }
        return obj(
            "journeyId" to mainJourneyId(r), "dateId" to dateId(r, day),
            "navigationPoints" to listOf(obj("type" to "start", "latitude" to path.first()[1], "longitude" to path.first()[0])) + stops +
                obj("type" to "end", "latitude" to path.last()[1], "longitude" to path.last()[0]),
        )
    }

    fun tileConfig(u: User, r: SeedRoute) = obj(
        "availabilityReason" to "AVAILABLE", "watermarkText" to "路书 · ${u.phone.takeLast(4)}", "enabled" to true,
        "tileBaseUrl" to "${BackendServer.httpsBase}/lx-images/tiles/${r.id}/${version(r)}",
        "previewUrl" to "${BackendServer.httpsBase}/lx-images/routes/${r.id}/map-preview.png",
        "imageWidth" to 1024, "imageHeight" to 768, "tileSize" to 256, "minZoom" to 0, "maxZoom" to 2, "format" to "png",
        "version" to version(r),
    )

    fun pdf(r: SeedRoute): ByteArray = Images.pdf(listOf("Route guide ${r.id}") + (1..r.days.size).map { "Route ${r.id} - day $it" })

    fun mapImage(r: SeedRoute): ByteArray = Images.png("map-${r.id}-${version(r)}", 1024, 768)

    private fun envelope(data: Any?) = obj("code" to 0, "msg" to "success", "data" to data).toString().toByteArray()

    private class PackageFile(val path: String, val category: String, val dayId: String?, val bytes: ByteArray) {
        val checksum: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun bare(data: Any?) = j(data).toString().toByteArray()

    /**
     * The offline package: the same answers the online calls give this user, plus images, tiles and the PDF. As the
     * app's package readers take them, route.json is the enveloped native detail with the legacy detail's fields beside
     * it, and every other file is its call's bare data. A day file is named journey-{journeyType}-{journeyId}-{part}.json,
     * and the main journey's track is the route's path by day. The tiles are listed under the https addresses that the
     * tile configuration gives them, by which the app looks them up.
     */
    private fun packageFiles(u: User, r: SeedRoute): List<PackageFile> {
        val base = "/app/routes/${r.id}/download-package/files"
        val files = mutableListOf(
            PackageFile("$base/route.json", "DAY", null, envelope(detail(u, r) + native(u, r))),
            PackageFile("$base/journeys-1.json", "DAY", null, bare(journeys(u, r, 1, true))),
            PackageFile("$base/pois.json", "POI", null, bare(routePois(r).map { poi(it, r) })),
            PackageFile("$base/elevation-route.json", "ELEVATION", null, bare(elevation(r, (1..r.days.size).toList()))),
            PackageFile("$base/tile-config.json", "TILE", null, bare(tileConfig(u, r))),
            PackageFile("$base/journey-1-${mainJourneyId(r)}-track.json", "TRACK", "${mainJourneyId(r)}", bare(routePathByDay(r))),
            PackageFile("/routesguides/downloadPdf?guideId=${r.id}", "GUIDE_TEXT", null, pdf(r)),
        )
        for (day in 1..r.days.size) {
            val id = journeyId(r, day).toString()
            files += PackageFile("$base/journey-1-$id-detail.json", "DAY", id, bare(dayDetail(r, day)))
            files += PackageFile("$base/journey-1-$id-pois.json", "POI", id, bare(dayPois(r, day).mapIndexed { i, p -> poi(p, r, day, i + 1) }))
            files += PackageFile("$base/journey-1-$id-stops.json", "STOP", id, bare(navigation(r, day, r.days[day - 1].pois)))
            files += PackageFile("$base/journey-1-$id-elevation.json", "ELEVATION", id, bare(elevation(r, listOf(day))))
            files += PackageFile("$base/journey-1-$id-track.json", "TRACK", id, bare(dayPath(r, day)))
        }
        (listOf(cover(r)) + routePois(r).map { "poi/${it.id}.png" }).forEach {
            files += PackageFile("/images/$it", "GUIDE_IMAGE", null, Images.serve(it).bytes)
        }
        for (z in 0..2) for (x in 0 until (4 shr (2 - z))) for (y in 0 until (3 * (1 shl z) + 3) / 4) {
            val tile = "tiles/${r.id}/${version(r)}/$z/${x}_$y.png"
            files += PackageFile("${BackendServer.httpsBase}/lx-images/$tile", "TILE", null, Images.serve(tile).bytes)
        }
        val map = mapImage(r)
        files += PackageFile("$base/map-image.png?version=" + PackageFile("", "", null, map).checksum, "HD_MAP", null, map)
        return files
    }

    fun manifest(u: User, r: SeedRoute): JsonObject {
        val files = packageFiles(u, r)
        return obj(
            "routeId" to r.id, "version" to version(r), "generatedAt" to now(), "packageFormat" to "v1", "checksumAlgorithm" to "SHA-256",
            "fileCount" to files.size, "totalSizeBytes" to files.sumOf { it.bytes.size.toLong() },
            "files" to files.map { obj("category" to it.category, "dayId" to it.dayId, "path" to it.path, "sizeBytes" to it.bytes.size, "checksum" to it.checksum) },
        )
    }

    fun packageFile(u: User, r: SeedRoute, name: String): Raw {
        val file = packageFiles(u, r).firstOrNull { it.path.substringAfterLast('/').substringBefore('?') == name } ?: throw Fail(404, "离线文件不存在", 404)
        return Raw(file.bytes, if (name.endsWith(".json")) "application/json; charset=utf-8" else "image/png")
    }
}

fun JsonElement?.longs(): List<Long> = (this as? JsonArray)?.mapNotNull { it.text()?.toDoubleOrNull()?.toLong() }
    ?: this.text()?.split(',')?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()
