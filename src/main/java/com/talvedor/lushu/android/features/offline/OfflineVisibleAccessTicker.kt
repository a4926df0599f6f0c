package com.talvedor.lushu.android.features.offline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * While offline content is shown and the lifecycle is resumed, calls [revalidate] every 30 seconds.
 * Does nothing when offline content is not shown.
 */
@Composable
internal fun OfflineVisibleAccessTicker(key: Int, showingOfflineContent: Boolean, revalidate: () -> Unit) {
  val lifecycleOwner = LocalLifecycleOwner.current
  // Lets a new revalidate lambda take effect without restarting the effect and resetting the
  // timer.
  val currentRevalidate by rememberUpdatedState(revalidate)
  // Changing key or showingOfflineContent cancels the running loop and starts a fresh 30-second
  // wait.
  LaunchedEffect(lifecycleOwner, key, showingOfflineContent) {
    if (!showingOfflineContent) return@LaunchedEffect
    // Leaving RESUMED cancels the loop, so the first call comes 30 seconds after each resume.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) {
        delay(30_000L)
        currentRevalidate()
      }
    }
  }
}
