// Part of the backend stand-in: the placeholder files it serves. Each image or tile is a PNG written
// here (one solid shape on a solid ground, colours taken from its path); a guide is a minimal PDF.
package com.talvedor.lushu.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Images {
    /** Serves an uploaded file by its path, or a placeholder for any image path the data names. */
    fun serve(path: String): Raw {
        State.uploads[path]?.let { return Raw(it, if (path.endsWith(".png")) "image/png" else "image/jpeg") }
        if (!Regex(".+\\.(png|jpe?g|webp)").matches(path)) throw Fail(404, "图片不存在", 404)
        val size = if (path.startsWith("tiles/")) 256 to 256 else 480 to 320
        return Raw(png(path, size.first, size.second), "image/png")
    }

    fun png(seed: String, width: Int, height: Int): ByteArray {
        val hash = seed.hashCode()
        val ground = intArrayOf(120 + (hash and 0x5f), 140 + (hash shr 8 and 0x5f), 150 + (hash shr 16 and 0x5f))
        val shape = intArrayOf(ground[2] - 90, ground[0] - 90, ground[1] - 80)
        val radius = minOf(width, height) / 3
        val pixels = ByteArrayOutputStream()
        for (y in 0 until height) {
            pixels.write(0)
            for (x in 0 until width) {
                val dx = x - width / 2
                val dy = y - height / 2
                val colour = if (dx * dx + dy * dy < radius * radius) shape else ground
                colour.forEach { pixels.write(it) }
            }
        }
        val deflated = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(pixels.toByteArray()) } }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", deflated.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val body = type.toByteArray() + data
        val crc = CRC32().apply { update(body) }.value
        DataOutputStream(out).apply { writeInt(data.size); write(body); writeInt(crc.toInt()) }
    }

    /** A PDF with one page per entry of [pages]: a filled rectangle and a line of (ASCII) text. */
    fun pdf(pages: List<String>): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        pages.forEachIndexed { index, text ->
            val stream = "0.55 0.7 0.8 rg 60 500 475 240 re f 0 0 0 rg BT /F1 24 Tf 72 450 Td (${text.replace("(", "\\(").replace(")", "\\)")}) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + index * 2} 0 R >>"
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body ->
            out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
