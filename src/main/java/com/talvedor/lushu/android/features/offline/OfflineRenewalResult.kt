package com.talvedor.lushu.android.features.offline

/**
 * Outcome of applying a fresh access snapshot to an installed package. Only [Refreshed] means the
 * renewed access reached disk.
 */
enum class OfflineRenewalResult {
  /** Renewal does not apply to the package. */
  NotApplicable,

  /** The package no longer matches the state the renewal was based on. */
  Stale,
  /**
   * The renewed access snapshot was written to disk.
   */
  Refreshed,

  /** Nothing was persisted. */
  PersistenceFailed,
}
