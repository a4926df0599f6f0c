/*
 * Switches the editor to "days" mode with day `i` selected and closes the backup panel.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal class Trip40EditorOpenDays(
    private val i: Int,
    private val selected: MutableState<Int>,
    private val mode: MutableState<String>,
    private val backupOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setSelected(selected, i)
        setMode(mode, "days")
        setBackupOpen(backupOpen, false)
    }
}
