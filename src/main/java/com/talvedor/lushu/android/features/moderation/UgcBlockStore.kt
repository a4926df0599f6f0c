/*
 * Keeps per-account, per-kind lists of hidden item keys as JSON strings in a private
 * SharedPreferences file. Each overload without an account argument looks up the current account
 * through OfflineAccountBinding and delegates to the explicit-account variant. Entry names come
 * from UgcModeration.storageKey, so a null or blank account shares the "anon" bucket. Writes use
 * commit(), so callers get a synchronous success flag, and every read parses the stored string
 * again.
 */
package com.talvedor.lushu.android.features.moderation

import android.content.Context
import android.content.SharedPreferences
import com.talvedor.lushu.android.features.offline.OfflineAccountBinding

/** 本机 UGC 屏蔽记录，按账号和内容类别分桶，仅保存在本机偏好中。 */
object UgcBlockStore {
    private const val PREFERENCES = "ptls_ugc_hidden"

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun accountKey(context: Context): String? = OfflineAccountBinding.current(context)

    fun hiddenKeys(context: Context, kind: UgcKind): List<String> =
        hiddenKeys(context, kind, accountKey(context))

    fun hiddenKeys(context: Context, kind: UgcKind, accountKey: String?): List<String> =
        UgcModeration.parseKeys(preferences(context).getString(UgcModeration.storageKey(accountKey, kind), null))

    fun hide(context: Context, kind: UgcKind, key: String): Boolean =
        hide(context, kind, key, accountKey(context))

    /**
     * Reads the whole list, appends through appendHidden (deduplicated, capped at MAX_HIDDEN),
     * then rewrites the entry; an already hidden key still writes and returns the commit result.
     */
    fun hide(context: Context, kind: UgcKind, key: String, accountKey: String?): Boolean {
        if (key.isEmpty()) return false
        val keys = UgcModeration.appendHidden(hiddenKeys(context, kind, accountKey), key)
        return preferences(context).edit()
            .putString(UgcModeration.storageKey(accountKey, kind), UgcModeration.serializeKeys(keys))
            .commit()
    }

    fun count(context: Context): Int = count(context, accountKey(context))

    /**
     * Sums across every UgcKind for one account, e.g. 2 road comments plus 3 notices gives 5.
     */
    fun count(context: Context, accountKey: String?): Int =
        UgcKind.entries.sumOf { hiddenKeys(context, it, accountKey).size }

    fun clearAll(context: Context): Boolean = clearAll(context, accountKey(context))

    /**
     * One editor removes the entry for every kind, so a single commit clears the account while
     * other accounts stay untouched.
     */
    fun clearAll(context: Context, accountKey: String?): Boolean {
        val editor = preferences(context).edit()
        UgcKind.entries.forEach { editor.remove(UgcModeration.storageKey(accountKey, it)) }
        return editor.commit()
    }
}
