/*
 * Reads a token, search history and notification choice from an older SQLite key/value table, and
 * removes that storage afterwards. Each stored value is either a bare string or a JSON object
 * whose "type" and "data" fields carry the payload, and one decoder per value handles both shapes.
 * Every read goes through readStoredValue, which returns null once the handled flag is set, so
 * callers must read before calling markHandled. writeRestoredSearchHistory copies decoded words
 * into the "search_history" preferences. markHandled commits the flag first and then deletes the
 * database, its journal files and a preferences file, throwing if any step fails.
 */
package com.talvedor.lushu.android.core.auth

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object LegacyUniSessionStore {
    private const val STORAGE_TABLE = "DC_1298760424_storage"

    /**
     * Null covers an already-handled state, a missing row, an oversized value, or a value the
     * decoder rejects.
     */
    fun readCandidate(context: Context): String? {
        return readStoredValue(context, "token")?.let(::decodeStoredToken)
    }

    fun readSearchHistory(context: Context): List<String> {
        return readStoredValue(context, "searchHistory")?.let(::decodeStoredSearchHistory).orEmpty()
    }

    fun readNotificationOptIn(context: Context): Boolean? {
        // Null means no usable choice was stored, which is distinct from an explicit false.
        return readStoredValue(context, "_notification_pref")?.let(::decodeStoredNotificationOptIn)
    }

    // Reads a single value from the legacy app's key/value SQLite storage, if it still exists.
    private fun readStoredValue(context: Context, key: String): String? {
        val appContext = context.applicationContext
        // After markHandled, nothing is read, even if the database file survived deletion.
        if (isHandled(appContext)) return null
        val legacyDatabase = appContext.getDatabasePath("DCStorage")
        // A missing file returns null quietly instead of going through the catch and logging.
        if (!legacyDatabase.isFile) return null
        return try {
            SQLiteDatabase.openDatabase(
                legacyDatabase.path,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { database ->
                database.rawQuery(
                    "SELECT value FROM $STORAGE_TABLE WHERE key = ? LIMIT 1",
                    arrayOf(key)
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Values longer than MAX_STORED_VALUE characters are dropped here, so the
                        // decoders' own length checks matter only when they are called directly.
                        cursor.getString(0)?.takeIf { it.length <= MAX_STORED_VALUE }
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, so no message text reaches the log.
            Log.w("LegacyUniMigration", "Legacy DB unavailable: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * For example, {"type":"string","data":"abc"} yields "abc", while any other type yields null;
     * a value starting with "[" counts as wrapped, makes JSONObject throw, and also ends in null.
     */
    internal fun decodeStoredToken(raw: String?): String? {
        if (raw.isNullOrEmpty() || raw.length > MAX_STORED_VALUE) return null
        val token = if (raw.looksWrapped()) {
            try {
                val stored = JSONObject(raw)
                // This return exits decodeStoredToken itself, not just the try block.
                if (stored.optString("type") != "string") return null
                stored.opt("data") as? String
            } catch (e: Exception) {
                Log.w("LegacyUniMigration", "Legacy token format unavailable: ${e.javaClass.simpleName}")
                return null
            }
        } else {
            raw
        }
        // Both paths end here, so a bare value must also pass the plausibility rules.
        return token?.takeIf(::isPlausibleToken)
    }

    /**
     * Leading whitespace is ignored, so " {..." still counts as wrapped.
     */
    private fun String.looksWrapped(): Boolean = trimStart().let { it.startsWith("{") || it.startsWith("[") }

    /**
     * Rejects blank values, anything over MAX_TOKEN_LENGTH characters, JSON-looking text, and any
     * whitespace or control character.
     */
    private fun isPlausibleToken(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= MAX_TOKEN_LENGTH &&
            !value.looksWrapped() &&
            value.none { it.isWhitespace() || it.isISOControl() }

    /**
     * Expects a "type" of "object" or "array", and a "data" field that is a JSONArray or a string
     * holding one; each entry is an object with a "keyword".
     */
    internal fun decodeStoredSearchHistory(raw: String?): List<String> {
        if (raw.isNullOrEmpty() || raw.length > MAX_STORED_VALUE) return emptyList()
        return try {
            val stored = JSONObject(raw)
            if (stored.optString("type") !in setOf("object", "array")) return emptyList()
            val data = when (val value = stored.opt("data")) {
                is JSONArray -> value
                is String -> JSONArray(value)
                else -> return emptyList()
            }
            // Words are collected in stored order, reversed, de-duplicated and capped, so the last
            // stored occurrence wins; for example, a, b, a, c becomes c, a, b.
            buildList {
                for (index in 0 until data.length()) {
                    // Non-object entries are skipped, and a missing keyword yields an empty string
                    // via optString, which is then filtered out along with over-long words.
                    data.optJSONObject(index)
                        ?.optString("keyword")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() && it.length <= MAX_HISTORY_WORD_LENGTH }
                        ?.let(::add)
                }
            }
                .asReversed()
                .distinct()
                .take(MAX_HISTORY_WORDS)
        } catch (e: Exception) {
            Log.w("LegacyUniMigration", "Search history format unavailable: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    /**
     * Unlike the token decoder, this has no length cap; a bare value is trimmed, but a wrapped
     * "data" value is not.
     */
    internal fun decodeStoredNotificationOptIn(raw: String?): Boolean? {
        if (raw == null) return null
        val value = if (!raw.looksWrapped()) {
            raw.trim()
        } else {
            runCatching {
                val stored = JSONObject(raw)
                if (stored.optString("type") != "string") {
                    // runCatching is inline, so this return exits the function rather than
                    // producing a failure.
                    return null
                }
                stored.optString("data")
            }.onFailure {
                Log.w("LegacyUniMigration", "Notification choice format unavailable: ${it.javaClass.simpleName}")
            }.getOrNull()
        }
        // Only the exact lowercase words map to a Boolean; parse failures and any other text give
        // null.
        return when (value) {
            "enabled" -> true
            "disabled" -> false
            else -> null
        }
    }

    fun writeRestoredSearchHistory(context: Context, words: List<String>): Boolean {
        // An empty list reports success without touching preferences, so existing history is kept.
        if (words.isEmpty()) return true
        return try {
            // commit writes synchronously, and its result is returned; the word cap is applied
            // again here.
            context.applicationContext.getSharedPreferences("search_history", Context.MODE_PRIVATE)
                .edit()
                .putString("words", JSONArray(words.take(MAX_HISTORY_WORDS)).toString())
                .commit()
        } catch (e: Exception) {
            Log.w("LegacyUniMigration", "Search history import unavailable: ${e.javaClass.simpleName}")
            false
        }
    }

    fun markHandled(context: Context) {
        val appContext = context.applicationContext
        // The flag is committed before anything is deleted, so if a later step throws, subsequent
        // reads still return null; check throws IllegalStateException when the commit fails.
        check(
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HANDLED, true)
                .commit()
        ) { "Legacy session marker was not persisted" }
        val legacyDatabase = appContext.getDatabasePath("DCStorage")
        if (legacyDatabase.exists()) {
            appContext.deleteDatabase("DCStorage")
            // The empty suffix re-checks the main file in case deleteDatabase left it behind; each
            // existing file must delete or check throws.
            listOf("", "-journal", "-wal", "-shm").forEach { suffix ->
                val sibling = File(legacyDatabase.path + suffix)
                check(!sibling.exists() || sibling.delete()) { "Legacy account storage was not removed" }
            }
        }

        val uniPreferenceName = "__UNI__F49403D_storages"
        val uniPreferenceFile = File(appContext.applicationInfo.dataDir, "shared_prefs/$uniPreferenceName.xml")
        // The .bak file is also checked, because SharedPreferences may leave a backup copy beside
        // the main XML.
        val hadUniPreferences = uniPreferenceFile.exists() ||
            File("${uniPreferenceFile.path}.bak").exists()
        // Deletion is attempted only when a file existed, so a false result for absent preferences
        // never raises.
        if (hadUniPreferences && !appContext.deleteSharedPreferences(uniPreferenceName)) {
            error("Legacy account preferences were not removed")
        }
    }

    fun isHandled(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_HANDLED, false)

    private const val PREFS_NAME = "ptls_legacy_uni_migration"
    private const val KEY_HANDLED = "session_handled"
    /**
     * Both limits are counted in characters: 16384 for a stored value and 8192 for a token.
     */
    private const val MAX_STORED_VALUE = 16 * 1024
    private const val MAX_TOKEN_LENGTH = 8 * 1024
    private const val MAX_HISTORY_WORDS = 10
    private const val MAX_HISTORY_WORD_LENGTH = 200
}
