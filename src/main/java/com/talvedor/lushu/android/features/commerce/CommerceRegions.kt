/*
 * Parses province, city and district tables from one JSON object into lists sorted by code. It
 * then walks an address's names down through those levels.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CommerceRegions(json: String) {
    /**
     * Malformed JSON or a non-object root throws here, during construction.
     */
    private val data = Json.parseToJsonElement(json).jsonObject
    val provinces: List<CommerceRegion> = entries("province_list")
    private val cities = entries("city_list")
    private val districts = entries("county_list")
    /**
     * getValue throws if the key is absent, and each value must be a JSON primitive. Sorting
     * compares codes as strings.
     */
    private fun entries(key: String) = data.getValue(key).jsonObject.entries.map { CommerceRegion(it.key, it.value.jsonPrimitive.content) }.sortedBy { it.code }
    // Children are matched by the leading digits of the parent's region code.
    fun cities(province: CommerceRegion): List<CommerceRegion> = cities.filter { it.code.take(2) == province.code.take(2) }
    fun districts(city: CommerceRegion): List<CommerceRegion> = districts.filter { it.code.take(4) == city.code.take(4) }
    /**
     * Names must match exactly, and the first match wins. The list stops at the first unmatched
     * level, so a known province and city with an unknown district yields two entries. An unknown
     * province yields an empty list.
     */
    fun resolve(address: CommerceAddress): List<CommerceRegion> {
        val province = provinces.firstOrNull { it.name == address.province } ?: return emptyList()
        val city = cities(province).firstOrNull { it.name == address.city } ?: return listOf(province)
        val district = districts(city).firstOrNull { it.name == address.district } ?: return listOf(province, city)
        return listOf(province, city, district)
    }
}
