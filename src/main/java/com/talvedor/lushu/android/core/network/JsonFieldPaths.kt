/*
 * Walks a JSON tree depth-first and returns each object key path once, in first-seen order. Keys
 * are joined with dots, and each array level adds "[]" to the path. Every key goes through
 * probeSafeKey before use. A shared insertion-ordered set both removes duplicates and enforces the
 * path cap.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/*
 * Collects the field paths of a JSON tree. Only keys are kept; all-digit keys, keys with long
 * digit runs and overlong keys are masked.
 */
private const val MAX_FIELD_PATHS = 400
private val PHONE_LIKE_DIGITS = Regex("""\d{7,}""")
private val ALL_DIGITS = Regex("""\d+""")

fun jsonFieldPaths(root: JsonElement): List<String> {
    val paths = linkedSetOf<String>()
    walk(paths, root, "")
    return paths.toList()
}

private fun walk(paths: LinkedHashSet<String>, element: JsonElement, path: String) {
    // Checked on entry so that deep or wide subtrees stop early once the cap is reached.
    if (paths.size >= MAX_FIELD_PATHS) return
    when (element) {
        is JsonObject ->
            element.forEach { (k, child) ->
                val key = probeSafeKey(k)
                val next = when {
                    path.isEmpty() -> key
                    else -> "$path.$key"
                }
                // return@forEach only skips the current key, but every later key fails the same
                // check, so nothing more is added.
                if (paths.size >= MAX_FIELD_PATHS) return@forEach
                // Array items share one path, so {"a":[{"b":1},{"b":2}]} yields just ["a",
                // "a[].b"]; arrays never get an entry of their own.
                paths.add(next)
                walk(paths, child, next)
            }
        is JsonArray ->
            element.forEach { item -> walk(paths, item, "$path[]") }
        else -> Unit
    }
}

fun probeSafeKey(key: String): String {
    // The all-digit check runs first, so "12345678" becomes "{n}" rather than "{redacted}", while
    // "tel5551234567" is redacted.
    if (key.matches(ALL_DIGITS)) return "{n}"
    if (PHONE_LIKE_DIGITS.containsMatchIn(key)) return "{redacted}"
    if (key.length > 40) return "{long}"
    return key
}
