/*
 * Saves the address draft from a state snapshot, and reloads the address list. The save either
 * edits the selected address or creates one through the "address-create" pending operation. Guards
 * on the snapshot block saving while the list is stale or the edited address has changed. On
 * success the draft is cleared and the refreshed list is published with the saved id. On failure
 * the state is marked for refresh and the error is rethrown.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class CommerceSaveAddressAction(
    private val before: CommerceUiState,
    private val controller: CommerceController,
) {
    suspend operator fun invoke() {
        commerceRequire(
            !before.addressesNeedRefresh,
            "请先刷新地址列表后再操作",
        )
        commerceRequire(
            !before.editingAddressConflict,
            "地址已变化，请从列表重新选择编辑",
        )
        val fields = before.addressDraft.normalized()
        try {
            val editId = before.editingAddress
            val saved =
                if (editId != null) {
                    controller.gateway.editAddress(
                        editId,
                        fields,
                    )
                } else {
                    val earlierCreate =
                        controller.operations.pending("address-create")
                    // If the earlier create's intent is already confirmed, a new intent is started
                    // first, so this save is not tied to the finished one.
                    if (earlierCreate?.confirmedId != null) {
                        controller.operations.startNewConfirmedIntent("address-create")
                    }
                    controller.operations.execute(
                        "address-create",
                        {
                            // The request body holds the operation's request id, the normalized
                            // address and the snapshot's makeDefault flag.
                            buildJsonObject {
                                put("requestId", it)
                                put("address", fields.json())
                                put(
                                    "makeDefault",
                                    before.makeDefault,
                                )
                            }
                        },
                        send = {
                            controller.gateway
                                .createAddress(
                                    it,
                                )
                        },
                        identity = CommerceAddressEntry::addressId,
                    )
                }
            // Needs-refresh is set before the fetch, so if the reload fails, the guard at the
            // start still blocks further saves.
            controller.update {
                it.copy(
                    addressDraft =
                        CommerceAddress(),
                    editingAddress = null,
                    makeDefault = false,
                    addressFrozen = false,
                    addressConflict = false,
                    addressesNeedRefresh = true,
                )
            }
            val refreshed =
                controller.gateway
                    .addresses()
                    .sortedByDescending { a -> a.defaultAddress }
            controller.update {
                it.copy(
                    addresses = refreshed,
                    savedAddressId = saved.addressId,
                    addressesNeedRefresh = false,
                )
            }
        } catch (t: Exception) {
            // State is updated only while the gateway reports active.
            if (controller.gateway.active()) {
                val pendingCreate =
                    controller.operations.pending("address-create")
                controller.update {
                    // The draft is frozen when a create is pending without a confirmed id; the
                    // conflict flag comes from that same pending create.
                    it.copy(
                        addressFrozen =
                            pendingCreate != null &&
                                pendingCreate.confirmedId == null,
                        addressConflict =
                            pendingCreate != null &&
                                pendingCreate.conflict,
                        addressesNeedRefresh = true,
                    )
                }
            }
            // The error is rethrown so the caller still sees the failure after the state is
            // marked.
            throw t
        }
    }
}
