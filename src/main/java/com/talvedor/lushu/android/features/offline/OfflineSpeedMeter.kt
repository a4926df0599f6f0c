package com.talvedor.lushu.android.features.offline

/**
 * Download speed meter: measures bytes per second over fixed time windows and
 * smooths the result. [update] holds mutable state and is not safe to call
 * concurrently.
 */
class OfflineSpeedMeter(
  private val nowNanos: () -> Long = System::nanoTime,
  private val windowNanos: Long = 1_000_000_000L,
) {
  private var windowStartBytes = 0L
  /**
   * -1 means no window has started. The first update only records a baseline.
   */
  private var windowStartNanos = -1L
  private var smoothed = 0L

  /** Byte count done so far in; smoothed bytes/s out (0 until the first window closes). */
  fun update(doneBytes: Long): Long {
    val now = nowNanos()
    if (windowStartNanos < 0L) {
      windowStartNanos = now
      windowStartBytes = doneBytes
      return 0L
    }
    val elapsed = now - windowStartNanos
    // Calls inside an open window change nothing and return the last smoothed rate.
    if (elapsed >= windowNanos) {
      // Exact integer math: delta * 1e9 stays below 2^63 up to ~9.2e9 bytes per
      // window; the coerce keeps the rate non-negative if doneBytes ever goes back.
      val rate = (doneBytes - windowStartBytes) * 1_000_000_000L / elapsed
      val positive = rate.coerceAtLeast(0L)
      // Moving average (old 6/10 + new 4/10); while it is 0 the new rate is
      // taken as is.
      smoothed = if (smoothed == 0L) positive else (smoothed * 6L + positive * 4L) / 10L
      windowStartNanos = now
      windowStartBytes = doneBytes
    }
    return smoothed
  }
}
