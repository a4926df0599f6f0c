/*
 * Keeps one JSON envelope file in the given directory, wrapping the caller's data with a schema
 * number, a save time from the injected clock and the account key. write builds the envelope,
 * writes it to a temp file and renames it over the target. read parses the target and returns the
 * data only if HomeOverviewMapCachePolicy.isUsable accepts the schema and age and the stored
 * account matches. The file name is fixed, so every account writes to the same file.
 */
package com.talvedor.lushu.android.features.home.map

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 首页"全国路线图"聚合缓存的离线存取：单文件 + 原子写 + schema/保存时间校验。
 */
class HomeOverviewMapCacheStore(
    private val directory: File,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * This is rebuilt from directory on each access, so both methods always point at the same
     * path.
     */
    private val file: File
        get() = File(directory, FILE_NAME)

    /**
     * 写入成功返回 true。accountKey 为空时不写、返回 false。
     */
    fun write(accountKey: String, data: JsonElement): Boolean {
        if (accountKey.isEmpty()) return false
        val envelope = buildJsonObject {
            put("schema", 1)
            put("savedAt", nowMs())
            put("account", accountKey)
            put("data", data)
        }
        val target = file
        // The temp file sits beside the target, and read only opens the target, so a half-written
        // temp file is never parsed.
        val temp = File(directory, "${target.name}.tmp")
        return try {
            directory.mkdirs()
            temp.writeText(envelope.toString())
            if (temp.renameTo(target)) {
                true
            } else {
                temp.delete()
                false
            }
        } catch (_: IOException) {
            temp.delete()
            false
        }
    }

    /**
     * 本地有可用聚合且属于 [accountKey] 则返回原始 data；否则 null（schema 不符 / 超龄 /
     * 账号不符 / 文件坏 / accountKey 为空）。
     */
    fun read(accountKey: String): JsonElement? {
        if (accountKey.isEmpty()) return null
        val target = file
        if (!target.isFile) return null
        val envelope = try {
            // A top-level value that is not an object becomes null here and is rejected by the
            // elvis below.
            Json.parseToJsonElement(target.readText()) as? JsonObject
        } catch (_: IOException) {
            return null
        } catch (_: IllegalArgumentException) {
            // Malformed text makes kotlinx.serialization throw SerializationException, which is a
            // subclass of IllegalArgumentException.
            return null
        } ?: return null
        val schema = (envelope["schema"] as? JsonPrimitive)?.intOrNull ?: return null
        val savedAt = (envelope["savedAt"] as? JsonPrimitive)?.longOrNull ?: return null
        if (!HomeOverviewMapCachePolicy.isUsable(schema, savedAt, nowMs())) return null
        val storedAccount = (envelope["account"] as? JsonPrimitive)?.contentOrNull
        // A JSON null or missing account gives null, which never equals the non-empty key.
        if (storedAccount != accountKey) return null
        return envelope["data"]
    }

    private companion object {
        const val FILE_NAME = "route-guide-overview-national.json"
    }
}
