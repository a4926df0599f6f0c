/*
 * Resolves a clicked stop through the catalog and publishes it as the candidate, or shows the
 * error as a notice, only while the caller's generation still matches.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

// 解析标注点击；候选已过期时，结果与错误提示都丢弃，不覆盖新标注的操作反馈。
internal suspend fun resolveAnnotationClick(
  catalog: Trip40Catalog,
  stop: Trip40Stop,
  generation: Long,
  candidateGeneration: MutableLongState,
  candidate: MutableState<Trip40Stop?>,
  notice: MutableState<String?>,
  noticeAction: MutableState<String?>
) {
  try {
    val resolved = catalog.resolve(stop)
    if (generation == candidateGeneration.longValue) {
      candidate.value = resolved
    }
  } catch (e: CancellationException) {
    // Cancellation is rethrown so it is not shown as an error notice.
    throw e
  } catch (e: Exception) {
    if (generation == candidateGeneration.longValue) {
      informNotice(notice, noticeAction, e.trip40Message())
    }
  }
}
