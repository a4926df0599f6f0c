/*
 * Pure helpers shared by the store and the list state: deriving item keys, deduplicating and
 * capping hidden lists, turning them into JSON and back, filtering lists, and building a
 * digit-masked report text, plus the user-facing strings. A key goes from itemKey into a
 * UgcTarget, through appendHidden and serializeKeys into storage, and comes back through parseKeys
 * into filterVisible.
 */
package com.talvedor.lushu.android.features.moderation

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** UGC 屏蔽和举报文本的纯函数。 */
object UgcModeration {
    /**
     * Only runs of seven or more consecutive digits are masked, and shorter numbers stay readable.
     */
    private val DIGIT_RUN = Regex("\\d{7,}")

    const val SUMMARY_MAX = 80
    const val KEY_CONTENT_MAX = 32
    const val MAX_HIDDEN = 500

    fun maskDigits(text: String): String = text.replace(DIGIT_RUN, "[已打码]")

    /**
     * A trimmed non-blank id wins; otherwise the key is createdAt plus the first 32 characters of
     * content, e.g. "T" and "abc" give "T|abc", and it is empty when both are empty, which open()
     * and hide() reject.
     */
    fun itemKey(id: String?, createdAt: String?, content: String?): String {
        val stableId = id?.trim().orEmpty()
        if (stableId.isNotEmpty()) return stableId
        val stableTime = createdAt.orEmpty()
        val preview = content.orEmpty().take(KEY_CONTENT_MAX)
        return if (stableTime.isEmpty() && preview.isEmpty()) "" else "$stableTime|$preview"
    }

    /**
     * Empty or duplicate keys return the input unchanged; past MAX_HIDDEN the oldest entries are
     * dropped, so a 501st key evicts the first.
     */
    fun appendHidden(keys: List<String>, key: String): List<String> {
        if (key.isEmpty() || keys.contains(key)) return keys
        val updated = keys + key
        return if (updated.size > MAX_HIDDEN) updated.takeLast(MAX_HIDDEN) else updated
    }

    /**
     * Returns the input as is when there is nothing to filter; the set conversion gives
     * constant-time lookups per item.
     */
    fun <T> filterVisible(items: List<T>, hidden: Collection<String>, keyOf: (T) -> String): List<T> {
        if (hidden.isEmpty() || items.isEmpty()) return items
        val hiddenSet = hidden.toSet()
        return items.filter { keyOf(it) !in hiddenSet }
    }

    /**
     * The account is trimmed and null or blank becomes "anon", e.g. " a " with ROAD_NOTICE gives
     * "ugc_hidden_v1_a_road_notice".
     */
    fun storageKey(accountKey: String?, kind: UgcKind): String = "ugc_hidden_v1_${accountKey?.trim().orEmpty().ifEmpty { "anon" }}_${kind.token}"

    /**
     * Malformed JSON or a non-array value yields an empty list, non-string or empty elements are
     * dropped, and the result is deduplicated and capped like appendHidden.
     */
    fun parseKeys(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val element: JsonElement = try {
            Json.parseToJsonElement(raw)
        } catch (e: SerializationException) {
            return emptyList()
        }
        val array = element as? JsonArray ?: return emptyList()
        return array.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull }
            .filter(String::isNotEmpty)
            .distinct()
            .takeLast(MAX_HIDDEN)
    }

    fun serializeKeys(keys: List<String>): String = JsonArray(keys.map(::JsonPrimitive)).toString()

    fun reportText(
        kind: UgcKind,
        content: String,
        createdAt: String?,
        owner: String?,
        itemKey: String,
        reportedAt: String,
        signedIn: Boolean,
    ): String {
        // Whitespace is collapsed and the text cut to SUMMARY_MAX before masking, so digit runs
        // are judged only within the truncated summary.
        val summary = maskDigits(content.replace(Regex("\\s+"), " ").trim().take(SUMMARY_MAX))
            .ifEmpty { "（无文本内容）" }
        return listOf(
            "平头路书 · 内容举报",
            "举报类型：${kind.label}",
            "内容摘要：$summary",
            "发布时间：${createdAt?.ifBlank { null } ?: "未知"}",
            "所属：${owner?.ifBlank { null } ?: "未知"}",
            "内容标识：${maskDigits(itemKey)}",
            "上报时间：$reportedAt",
            "举报人：${if (signedIn) "已登录用户" else "未登录"}",
        ).joinToString("\n")
    }

    /**
     * Feedback and menu strings used by UgcModerationState and the settings screen.
     */
    const val BLOCKED = "已屏蔽，可在 设置 › 已屏蔽的内容 中恢复"
    const val RESTORED = "已恢复显示"
    const val BLOCK_FAILED = "屏蔽失败，请重试"
    const val RESTORE_FAILED = "恢复失败，请重试"
    const val REPORT_COPIED = "举报信息已复制，请粘贴发给客服"
    const val REPORT_COPY_FAILED = "复制失败，请重试"
    const val NOTHING_BLOCKED = "暂无已屏蔽的内容"
    const val MENU_TITLE = "这条内容怎么处理？"
    const val MENU_BLOCK = "屏蔽此内容"
    const val MENU_BLOCK_HINT = "仅在本机隐藏，不影响其他人"
    const val MENU_REPORT = "举报此内容"
    const val MENU_REPORT_HINT = "复制举报信息，发给客服后由我们处理"
    const val SETTINGS_ROW = "已屏蔽的内容"
    const val SETTINGS_ROW_HINT = "屏蔽仅保存在本机，可随时恢复显示"
    const val RESTORE_ACTION = "恢复显示"
    const val RESTORE_TITLE = "恢复显示已屏蔽的内容？"
    fun restoreBody(count: Int): String = "当前账号在本机屏蔽的 $count 条内容将重新显示在列表里。"
}
