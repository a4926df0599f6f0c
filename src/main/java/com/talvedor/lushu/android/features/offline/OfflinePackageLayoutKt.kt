/*
 * Holds the offline package format version and index file name.
 */
@file:JvmName("OfflinePackageLayoutKt")

package com.talvedor.lushu.android.features.offline

internal const val OFFLINE_PACKAGE_FORMAT_VERSION = 2

internal const val OFFLINE_INDEX_FILE_NAME = "index.json"
