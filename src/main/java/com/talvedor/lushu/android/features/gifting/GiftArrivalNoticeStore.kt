/*
 * Keeps pending gift arrivals as a JSON array string in private shared preferences. Add merges
 * entries by route id, and consume reads them then clears them. Read drops malformed entries and
 * treats unparseable data as empty.
 */
package com.talvedor.lushu.android.features.gifting

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 在私有存储中保存待展示的收礼通知路线清单。
 */
object GiftArrivalNoticeStore {
    private const val PREFS = "gift_arrival_notice"
    private const val KEY = "pending"

    // 同一路线只保留最新一条
    fun add(context: Context, routeId: Int, title: String) {
        // Removing then appending keeps one entry per route and moves the newest to the end, so
        // routes [5,7] plus 5 give [7,5].
        val next = read(context).filterNot { it.routeId == routeId } + GiftArrival(routeId, title)
        write(context, next)
    }

    fun consume(context: Context): List<GiftArrival> =
        read(context).also { if (it.isNotEmpty()) write(context, emptyList()) }

    private fun read(context: Context): List<GiftArrival> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val title = item.optString("title").takeIf(String::isNotBlank) ?: continue
                    // optInt gives 0 for a missing or non-numeric id, so the check skips it.
                    val routeId = item.optInt("routeId").takeIf { it > 0 } ?: continue
                    add(GiftArrival(routeId, title))
                }
            }
        } catch (_: JSONException) {
            emptyList()
        }
    }

    private fun write(context: Context, items: List<GiftArrival>) {
        val raw = JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().put("routeId", item.routeId).put("title", item.title))
            }
        }.toString()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, raw)
            .apply()
    }
}
