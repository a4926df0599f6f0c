package com.talvedor.lushu.android.features.offline

/**
 * Outcome of opening an installed package's index for reading.
 */
sealed interface OfflineReaderOpenResult {
  /**
   * The index opened and validated, and the reader is handed to the caller.
   */
  data class Ready(
    val reader: OfflinePackageReader,
  ) : OfflineReaderOpenResult

  /** The package carries no index to read. */
  data object MissingIndex : OfflineReaderOpenResult

  /** The index was present but opening or reading it failed. */
  data object ReadFailed : OfflineReaderOpenResult

  /** The index opened but is not a valid offline package index. */
  data object InvalidIndex : OfflineReaderOpenResult
}
