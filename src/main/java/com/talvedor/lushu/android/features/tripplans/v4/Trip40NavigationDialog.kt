/*
 * Shows a dialog that splits one day of a trip plan into navigation sections and lets the user
 * open the current section or move to the next. A binding captured from the plan, day and offline
 * flag supplies the sections. The session's state flow triggers recomposition, and the progress
 * derived from it gives the section index, whether it was opened, whether the plan changed, and an
 * optional message. Both buttons launch through the session, which is handed the caller's
 * onLaunch.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

@Composable
fun Trip40NavigationDialog(
    plan: Trip40Plan,
    dayIndex: Int,
    offline: Boolean,
    onDismiss: () -> Unit,
    session: Trip40NavigationSession = remember { Trip40NavigationSession() },
    onLaunch: (List<Trip40Stop>, Boolean) -> Trip40NavigationLaunch
) {
    // The binding is captured again only when the plan, day or offline flag changes, so
    // recompositions keep the same sections.
    val binding = remember(plan, dayIndex, offline) { Trip40NavigationBinding.capture(plan, dayIndex, offline) }
    val navigation = session.state.collectAsState().value
    // navigation is used only as a key, so progress is recomputed whenever the session state
    // emits.
    val progress = remember(binding, navigation) { session.progress(binding) }
    val sections = binding.sections
    val section = progress.index
    val started = progress.opened
    // Returning before indexing means an empty day shows no dialog and never calls onDismiss.
    if (sections.isEmpty()) return
    // This expects progress.index to lie within sections.
    val current = sections[section]
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column {
                // A changed plan takes priority for the label, then a started section, then a
                // first launch.
                Trip40Primary(
                    if (progress.changed) "按更新后的行程导航" else if (started) "继续本段" else "打开高德导航",
                    { session.launch(binding, open = onLaunch) },
                    Modifier.testTag("trip40_launch_navigation")
                )
                // Shown only after the current section has been opened and when a later one
                // exists; true is passed as launch's second argument.
                if (started && section < sections.lastIndex) Trip40TextButton(
                    { session.launch(binding, true, onLaunch) },
                    Modifier.testTag("trip40_navigation_next")
                ) { Text("下一段（不取消本段）") }
            }
        },
        dismissButton = {
            Trip40TextButton(onDismiss) {
                Text(if (started) "返回行程" else "先不出发")
            }
        },
        title = { Text("第 ${dayIndex + 1} 天 · 分 ${sections.size} 段导航") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (offline) Text("没有网络，将按离线方式分段带上全部地点", fontSize = 13.sp)
                // first() and last() expect every section to be non-empty.
                Text(
                    "${if (started) "当前" else "待开始"}第 ${section + 1}/${sections.size} 段 · 从「${current.first().name}」到「${current.last().name}」",
                    Modifier.testTag("trip40_navigation_current"),
                    fontSize = 15.sp
                )
                current.forEachIndexed { index, stop -> Text("${index + 1} · ${stop.name}", fontSize = 13.sp) }
                if (sections.size > 1) Text("到达本段终点后，回到App继续下一段。两段共享衔接点，不会省掉地点。", fontSize = 13.sp)
                if (started && section < sections.lastIndex) Text(
                    "下一段：${sections[section + 1].first().name} → ${sections[section + 1].last().name}",
                    fontSize = 13.sp
                )
                progress.message?.let { Text(it, fontSize = 13.sp) }
            }
        }
    )
}
