/*
 * Fetches a guide's journey days and publishes them as a StateFlow for a day switcher. load skips
 * repeated inputs and calls either the signed-in or the anonymous endpoint. It maps the response
 * with the locked day indices and unit, then writes the result only if no newer inputs arrived.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class JourneyDaySwitcherViewModel(application: Application) : AndroidViewModel(application) {
  private val _days = MutableStateFlow<List<JourneyDaySwitchDay>>(emptyList())
  val days: StateFlow<List<JourneyDaySwitchDay>> = _days
  private var loadedKey: String? = null

  fun load(guideId: Int, journeyType: Int, isSignedIn: Boolean, lockedDayIndices: List<Int>, unit: String = "天") {
    // All inputs form the key; guide 5, type 1, signed in, locked [2, 3] and unit "天" give
    // "5:1:true:2,3:天".
    val key = "$guideId:$journeyType:$isSignedIn:${lockedDayIndices.joinToString(",")}:$unit"
    if (loadedKey == key) return
    loadedKey = key
    viewModelScope.launch {
      val result = runCatching {
        val service = ApiClient.service(getApplication())
        val response = if (isSignedIn) service.journeyList(guideId, journeyType) else service.journeyListNoLogin(guideId, journeyType)
        // error() throws, so a failed response becomes the runCatching failure.
        if (!response.isSuccess) error(response.displayMessage)
        JourneyDaySwitchMapper.days(response.data, lockedDayIndices, unit)
      }
      // A response for inputs that have since changed is dropped.
      if (loadedKey != key) return@launch
      _days.value = result.getOrElse {
        // Clearing the key lets the same inputs load again after a failure.
        loadedKey = null; emptyList()
      }
    }
  }
}
