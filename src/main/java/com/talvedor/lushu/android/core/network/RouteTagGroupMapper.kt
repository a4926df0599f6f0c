/*
 * Reads the "tagGroups" array of a JSON object into RouteTagGroup values. Each group or tag whose
 * required fields come back null is silently dropped. A group is kept only if at least one of its
 * tags parses, so callers never receive an empty group.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object RouteTagGroupMapper {
    fun parse(element: JsonElement?): List<RouteTagGroup> {
        // A missing or non-array "tagGroups" yields an empty list rather than null.
        return ((element as? JsonObject)?.get("tagGroups") as? JsonArray)
            .orEmpty()
            .mapNotNull { group -> parseGroup(group) }
    }

    private fun parseGroup(element: JsonElement): RouteTagGroup? {
        val tags = ((element as? JsonObject)?.get("tags") as? JsonArray)
            .orEmpty()
            .mapNotNull { parseTag(it) }
        // This check runs before the group's own fields are read, so a group with no valid tags is
        // dropped even when its id and names are present.
        if (tags.isEmpty()) return null

        return RouteTagGroup(
            id = JsonUtils.int(element, "id") ?: return null,
            groupCode = JsonUtils.string(element, "groupCode") ?: return null,
            groupName = JsonUtils.string(element, "groupName") ?: return null,
            selectionMode = JsonUtils.string(element, "selectionMode") ?: return null,
            maxSelections = JsonUtils.int(element, "maxSelections"),
            tags = tags
        )
    }

    private fun parseTag(element: JsonElement): RouteTag? {
        return RouteTag(
            id = JsonUtils.int(element, "id") ?: return null,
            tagCode = JsonUtils.string(element, "tagCode") ?: return null,
            tagName = JsonUtils.string(element, "tagName") ?: return null
        )
    }
}
