/*
 * Writes an image as PNG-style chunks while rows arrive. Setup emits the leading bytes and a
 * header chunk holding width and height. Each row is packed and deflated into a buffer that is
 * flushed as IDAT chunks, and close adds IEND once exactly height rows were given.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.min

internal class PngRows(output: OutputStream, private val width: Int, private val height: Int) : AutoCloseable {
    private val data = DataOutputStream(output)
    /**
     * One output row: a leading byte left zero from allocation, then four bytes per pixel.
     */
    private val scanline = ByteArray(width * 4 + 1)
    // Buffers deflated output and writes it out as IDAT chunks of at most 32 KiB.
    private val compressed = object : ByteArrayOutputStream(32_768) {
        // Copies in slices that fit the 32 768-byte buffer and emits a chunk each time it fills,
        // so 40 000 bytes give one full IDAT and leave 7 232 buffered.
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            var remaining = length; var cursor = offset
            while (remaining > 0) {
                val consumed = min(remaining, 32_768 - size())
                super.write(bytes, cursor, consumed)
                cursor += consumed; remaining -= consumed
                if (size() == 32_768) emit()
            }
        }
        fun emit() { if (size() > 0) { chunk("IDAT", toByteArray()); reset() } }
    }
    private val deflater = DeflaterOutputStream(compressed); private var writtenRows = 0
    init {
        data.write(byteArrayOf())
        chunk("", ByteArrayOutputStream().also { DataOutputStream(it).use { h -> h.writeInt(width); h.writeInt(height); h.write(byteArrayOf()) } }.toByteArray())
    }
    private fun chunk(type: String, content: ByteArray) { val bytes = type.toByteArray(Charsets.US_ASCII); val crc = CRC32().apply { update(bytes); update(content) }; data.writeInt(content.size); data.write(bytes); data.write(content); data.writeInt(crc.value.toInt()) }
    /**
     * Packs each ARGB int as R, G, B, A, so 0x80FF0000 becomes FF 00 00 80; extra rows or rows of
     * the wrong length fail the check.
     */
    fun row(pixels: IntArray) { check(writtenRows < height && pixels.size == width); pixels.forEachIndexed { i, p -> val o = i * 4 + 1; scanline[o] = (p shr 16).toByte(); scanline[o + 1] = (p shr 8).toByte(); scanline[o + 2] = p.toByte(); scanline[o + 3] = (p ushr 24).toByte() }; deflater.write(scanline); writtenRows++ }
    /**
     * Trailing chunks are written only for a complete image; otherwise only the deflater is
     * closed.
     */
    override fun close() { try { if (writtenRows == height) { deflater.finish(); compressed.emit(); chunk("IEND", ByteArray(0)); data.flush() } } finally { deflater.close() } }
}
