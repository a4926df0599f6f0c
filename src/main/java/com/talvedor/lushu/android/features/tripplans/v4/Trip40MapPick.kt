package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

// Card for a point picked on the map: the name comes from a lookup or is typed
// in by the user, while the position stays the one that was picked.
@Composable
internal fun Trip40MapPickCard(
    plan: Trip40Plan,
    picker: Trip40MapPicker,
    pathD: Int?,
    onConfirm: (Int, Trip40Stop, Boolean) -> Unit,
) {
    val pick by picker.state.collectAsState()
    // Nothing is drawn until a point exists, because the early return leaves out the whole card.
    val point = pick.point ?: return
    Trip40AddCard(
        plan = plan,
        stop = point.copy(name = pick.name.ifBlank { "地图选点" }),
        rawDay = pathD,
        onDismiss = picker::dismiss,
        canAdd = pick.canConfirm,
        extraContent = {
            Column {
                Text(
                    when {
                        // Order matters: a running lookup wins over the manual and resolved flags,
                        // and manual wins over resolved.
                        pick.loading -> "正在查找地名…"
                        pick.manual -> "名称由你填写，位置保持所选地点"
                        pick.resolved -> "地名仅供参考，请确认地图上的位置"
                        else -> "地名暂未查到，可填写名称后继续。"
                    },
                    fontSize = 13.sp,
                )
                OutlinedTextField(
                    value = pick.name,
                    onValueChange = picker::edit,
                    label = { Text("地点名称") },
                    placeholder = { Text("选点所在的地点") },
                    modifier = Modifier.testTag("trip40_map_pick_name"),
                    maxLines = 3,
                )
                // This follows the confirm button's state, since both read canConfirm.
                if (!pick.canConfirm) {
                    Text(
                        "请填写地点名称",
                        fontSize = 13.sp,
                    )
                }
                // Another lookup can be started once the current one has finished.
                if (!pick.loading) {
                    Trip40TextButton(picker::retry, Modifier.testTag("trip40_map_pick_retry")) {
                        Text("重新查找地名")
                    }
                }
            }
        },
        // The confirmed stop is taken from the picker at the moment of confirmation.
        onConfirm = { day, control ->
            picker.confirmed()?.let { value -> onConfirm(day, value, control) }
        },
    )
}
