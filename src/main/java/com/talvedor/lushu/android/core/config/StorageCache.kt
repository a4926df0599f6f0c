/*
 * Measures and empties a cache directory, optionally sparing entries whose names start with a
 * prefix, and formats byte counts for display.
 */
package com.talvedor.lushu.android.core.config

import java.io.File
import java.util.Locale

object StorageCache {
    /**
     * Walks nested folders too; the prefix test checks each file's own name, not its parent
     * folders.
     */
    fun size(directory: File, excludingPrefix: String? = null): Long {
        return directory.walkTopDown()
            .filter { it.isFile }
            .filterNot { file -> excludingPrefix?.let { file.name.startsWith(it) } == true }
            .sumOf { it.length() }
    }

    fun clear(directory: File, excludingPrefix: String? = null): Boolean {
        // Only top-level entries face the prefix test; an unlistable directory yields an empty
        // list, so the result is true.
        return directory.listFiles().orEmpty()
            .filterNot { file -> excludingPrefix?.let { file.name.startsWith(it) } == true }
            .map { it.deleteRecursively() }
            .all { it }
    }

    fun formatSize(bytes: Long): String {
        val kb = 1024.0
        val mb = kb * 1024.0
        return when {
            bytes < kb -> "${bytes}"
            bytes < mb -> String.format(Locale.US, "", bytes / kb)
            else -> String.format(Locale.US, "", bytes / mb)
        }
    }
}
