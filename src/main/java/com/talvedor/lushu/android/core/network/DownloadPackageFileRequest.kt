/*
 * Declares an empty singleton with no state or behavior.
 */
package com.talvedor.lushu.android.core.network

object DownloadPackageFileRequest
