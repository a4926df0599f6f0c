/*
 * Wraps a target stream, calling current before each write and failing once the total byte count
 * passes 512 MiB.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import java.io.OutputStream

internal class BoundedAssetOutput(
    private val target: OutputStream,
    private val current: () -> Unit,
) : OutputStream() {
    private var written = 0L

    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(bytes: ByteArray, offset: Int, count: Int) {
        current()
        // The count is added before the check, so a write that crosses the limit throws and none
        // of its bytes reach target.
        written += count
        // Refuses to write more than 512 MiB in total
        if (written > 536_870_912L) throw ContentAssetExportFailure("文件过大，暂时无法保存")
        target.write(bytes, offset, count)
    }

    override fun flush() = target.flush()
}
