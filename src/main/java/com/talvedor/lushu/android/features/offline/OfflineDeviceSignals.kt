/*
 * Reads free bytes on the data partition through StatFs.
 */
package com.talvedor.lushu.android.features.offline

import android.os.Environment
import android.os.StatFs

// 数据分区的可用字节数；读取失败时返回 0
fun currentDeviceFreeBytes(): Long =
    runCatching {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Available blocks times block size, e.g. 1000 blocks of 4096 bytes give 4,096,000 bytes.
        stat.availableBlocksLong * stat.blockSizeLong
    }.getOrDefault(0L)
