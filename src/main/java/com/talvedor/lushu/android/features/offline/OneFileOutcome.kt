package com.talvedor.lushu.android.features.offline

/** Result of one attempt to download a single offline file. */
sealed interface OneFileOutcome {
  /**
   * Only Failed carries a message and retry flags; the other outcomes hold no data.
   */
  data object Saved : OneFileOutcome

  data object VersionChanged : OneFileOutcome

  data object NoEntitlement : OneFileOutcome

  data object LoginExpired : OneFileOutcome

  /** Any other failure, with whether it may be retried and whether to back off first. */
  data class Failed(
      val message: String,
      val retryable: Boolean = true,
      val backoff: Boolean = false,
  ) : OneFileOutcome
}
