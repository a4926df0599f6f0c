/*
 * Tracks navigation progress per trip day in a state flow. A day's stored entry counts only while
 * its key matches the binding. launch opens the current or next section and records the outcome.
 * clear wipes all entries and bumps a generation counter so in-flight launches discard their
 * results.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Trip40NavigationSession {
    private var generation = 0L
    private val mutable = MutableStateFlow<Map<String, Trip40NavigationProgress>>(emptyMap())
    val state: StateFlow<Map<String, Trip40NavigationProgress>> = mutable

    fun progress(binding: Trip40NavigationBinding): Trip40NavigationProgress {
        val existing = mutable.value[binding.key.day]
        // Same day but a different key means the trip or network changed, so a default progress is
        // returned, flagged as changed with a notice.
        val current = existing?.takeIf { it.key == binding.key }
        return current ?: Trip40NavigationProgress(
            key = binding.key,
            message = existing?.let { "行程或网络已更新，请确认下面的导航路线" },
            changed = existing != null,
        )
    }

    fun launch(
        binding: Trip40NavigationBinding,
        next: Boolean = false,
        open: (List<Trip40Stop>, Boolean) -> Trip40NavigationLaunch,
    ) {
        val progress = progress(binding)
        // Does nothing with no sections, or for next before the first open or at the last section.
        if (binding.sections.isEmpty() ||
            next && (!progress.opened || progress.index == binding.sections.lastIndex)
        ) return
        val targetIndex = if (next) progress.index + 1 else progress.index
        val launchGeneration = generation
        // A throwing opener counts as a failed launch, so the default error message is stored.
        val result = try {
            open(binding.sections[targetIndex], binding.offline)
        } catch (e: Exception) {
            Trip40NavigationLaunch(false)
        }
        // A clear() while the navigator was opening makes this result stale.
        if (launchGeneration != generation) return
        mutable.value = mutable.value + (binding.key.day to if (result.opened)
            progress.copy(index = targetIndex, opened = true, message = result.message, changed = false)
        else progress.copy(message = result.message ?: "未能打开高德导航，请重试"))
    }

    fun clear() {
        generation += 1
        mutable.value = emptyMap()
    }
}
