/*
 * Opens an offline route package from its index.json and serves the package's files by role, by
 * journey or by request path. The companion's open reads and decodes the index, using the read
 * session's decoder when one is given. It accepts only format version 2 for the expected route id.
 * Every lookup goes through resolve, which rejects paths that leave the route directory and files
 * whose size differs from the index. Text and JSON reads turn failures into result values, and
 * hasCompleteSelection checks a planned file set against the index and SHA-256 checksums while the
 * session stays current.
 */
package com.talvedor.lushu.android.features.offline

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class OfflinePackageReader private constructor(
    private val routeDir: File,
    private val index: OfflinePackageIndex,
) {
    private val json = Json { ignoreUnknownKeys = true }

    val version: String
        get() = index.version

    val generatedAt: String
        get() = index.generatedAt

    fun file(
        role: OfflineFileRole,
        journeyType: Int? = null,
        journeyId: String? = null,
    ): File? {
        // The first matching entry wins. A null journeyType or journeyId matches any value, so
        // with both null the first entry of that role is returned.
        val entry = index.entries.firstOrNull { entry ->
            entry.role == role.name &&
                (journeyType == null || entry.journeyType == journeyType) &&
                (journeyId == null || entry.journeyId == journeyId)
        } ?: return null
        return resolve(entry)
    }

    internal fun textResult(
        role: OfflineFileRole,
        journeyType: Int? = null,
        journeyId: String? = null,
        readContent: (File) -> String = { it.readText() },
    ): OfflineTextReadResult {
        // Lookup errors, such as canonicalPath throwing inside resolve, become ReadFailed, while
        // no match becomes Missing, so callers can tell an absent file from an unreadable one.
        val file = try {
            file(role, journeyType, journeyId)
        } catch (_: IOException) {
            return OfflineTextReadResult.ReadFailed
        } catch (_: SecurityException) {
            return OfflineTextReadResult.ReadFailed
        } ?: return OfflineTextReadResult.Missing
        return try {
            OfflineTextReadResult.Ready(readContent(file))
        } catch (_: IOException) {
            OfflineTextReadResult.ReadFailed
        } catch (_: SecurityException) {
            OfflineTextReadResult.ReadFailed
        }
    }

    fun jsonResult(
        role: OfflineFileRole,
        journeyType: Int? = null,
        journeyId: String? = null,
    ): OfflineJsonReadResult {
        return when (val text = textResult(role, journeyType, journeyId)) {
            OfflineTextReadResult.Missing -> OfflineJsonReadResult.Missing
            OfflineTextReadResult.ReadFailed -> OfflineJsonReadResult.ReadFailed
            is OfflineTextReadResult.Ready -> try {
                val element = json.parseToJsonElement(text.text)
                // DAY_TRACK accepts any JSON element, including primitives. Every other role must
                // parse to an object or array, so a bare 42 is Malformed.
                val hasRequiredShape = role == OfflineFileRole.DAY_TRACK ||
                    element is JsonObject ||
                    element is JsonArray
                if (hasRequiredShape) {
                    OfflineJsonReadResult.Ready(element)
                } else {
                    OfflineJsonReadResult.Malformed
                }
            } catch (_: SerializationException) {
                OfflineJsonReadResult.Malformed
            }
        }
    }

    fun text(
        role: OfflineFileRole,
        journeyType: Int? = null,
        journeyId: String? = null,
    ): String? {
        // Missing and ReadFailed both collapse to null here.
        val result = textResult(role, journeyType, journeyId) as? OfflineTextReadResult.Ready
        return result?.text
    }

    fun files(role: OfflineFileRole): List<File> {
        return index.entries
            .filter { it.role == role.name }
            .mapNotNull { resolve(it) }
    }

    fun fileForPath(path: String, role: OfflineFileRole? = null): File? {
        // Both the request and each indexed path are normalized, so different spellings of the
        // same path compare equal.
        val requestedPath = OfflineRequestPath.normalize(path)
        val entry = index.entries.firstOrNull {
            (role == null || it.role == role.name) &&
                OfflineRequestPath.normalize(it.path) == requestedPath
        } ?: return null
        return resolve(entry)
    }

    suspend fun hasCompleteSelection(
        planned: List<PlannedOfflineFile>,
        sessionStillCurrent: () -> Boolean,
    ): Boolean {
        // An empty plan never counts as complete.
        if (planned.isEmpty()) return false
        // Duplicate paths would let associateBy keep only the last entry, so an index with
        // duplicates is rejected outright.
        if (index.entries.map { it.path }.toSet().size != index.entries.size) return false
        val indexEntries = index.entries.associateBy { it.path }
        // The trailing sessionStillCurrent check catches a session that ended after the last file
        // was hashed.
        return try {
            planned.all { selected ->
                currentCoroutineContext().ensureActive()
                // Because all is inline, this return false exits hasCompleteSelection itself.
                if (!sessionStillCurrent()) return false
                val expected = selected.toIndexEntry()
                val actual = indexEntries[expected.path] ?: return false
                // The indexed entry must equal the planned one in every field, not only in its
                // path.
                if (actual != expected) return false
                val file = resolve(actual) ?: return false
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(65536)
                    // Cancellation and the session are checked before every 64 KiB read, so
                    // hashing a large file stops promptly.
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        if (!sessionStillCurrent()) return false
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits, and the comparison below ignores
                // case.
                val checksum = digest.digest().joinToString("") { "%02x".format(it) }
                checksum.equals(expected.checksum, ignoreCase = true)
            } && sessionStillCurrent()
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    // Only files inside the route directory with the indexed size are accepted.
    private fun resolve(entry: OfflineIndexEntry): File? {
        val file = File(routeDir, entry.local)
        // The trailing separator stops a sibling such as route10 from passing the prefix check for
        // route1.
        val rootPath = routeDir.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(rootPath)) return null
        // A file whose length differs from sizeBytes, or a path that is not a regular file, gives
        // null.
        return file.takeIf { it.isFile && it.length() == entry.sizeBytes }
    }

    companion object {
        internal fun open(
            routeDir: File,
            routeId: Int,
            readSession: OfflineTileReadSession? = null,
            readIndex: (File) -> String = { it.readText() },
        ): OfflineReaderOpenResult {
            val indexFile = File(routeDir, "index.json")
            if (!indexFile.isFile) return OfflineReaderOpenResult.MissingIndex
            val text = try {
                readIndex(indexFile)
            } catch (_: IOException) {
                return OfflineReaderOpenResult.ReadFailed
            } catch (_: SecurityException) {
                return OfflineReaderOpenResult.ReadFailed
            }
            // The session decoder is tried first and the codec only when it returns null. Any
            // result other than Valid gives InvalidIndex.
            val index = ((readSession?.decodeIndex(text)
                ?: OfflinePackageIndexCodec.decode(text)) as? OfflineIndexDecodeResult.Valid)?.index
                ?: return OfflineReaderOpenResult.InvalidIndex
            // A successfully decoded index is still rejected unless it is format 2 and names the
            // requested route.
            return if (index.formatVersion == 2 && index.routeId == routeId) {
                OfflineReaderOpenResult.Ready(
                    OfflinePackageReader(routeDir, index),
                )
            } else {
                OfflineReaderOpenResult.InvalidIndex
            }
        }
    }
}
