/*
 * Exposes the controller's export state to the UI and forwards user actions to it. The suspending
 * steps (refresh, prepare, finish) run in viewModelScope, so they are cancelled when the view
 * model is cleared. onCleared also closes the controller. The secondary constructor builds a
 * controller over an AndroidContentAssetExportPort made from the application.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ContentAssetExportViewModel(application: Application, private val controller: ContentAssetExportController) : AndroidViewModel(application) {
    val state: StateFlow<ContentAssetExportState> = controller.state
    constructor(application: Application) : this(
        application,
        ContentAssetExportController(AndroidContentAssetExportPort(application))
    )
    fun refresh(guideId: Int, kind: ContentAssetExportKind, eligible: Boolean) {
        // Binding happens synchronously, before the coroutine starts, so the controller already
        // targets this guide, kind and eligibility when refresh runs.
        controller.bind(guideId, kind, eligible);
        viewModelScope.launch {
            controller.refresh()
        }
    }
    fun invalidatePolicy() = controller.invalidatePolicy()
    fun prepare() {
        viewModelScope.launch {
            controller.prepare()
        }
    }
    fun pickerLaunched(id: String) = controller.pickerLaunched(id)
    fun finish(id: String, destination: Uri?) {
        viewModelScope.launch {
            // The picker's Uri is passed as a string, or as null when no destination was chosen.
            controller.finish(id, destination?.toString())
        }
    }
    override fun onCleared() = controller.close()
}
