/*
 * Shows the current plate on a button that, when tapped while enabled, opens a bottom sheet where
 * the plate is edited through an on-screen keypad instead of the soft keyboard. The sheet keeps
 * its own draft: the text with its cursor, plus a chosen length of 7 or 8. Every text change is
 * built as a PlateEdit and applied through edit, which trims the text with
 * LicensePlateInputPolicy.limited and clamps the cursor. The caller's onValueChange runs only when
 * the done button is pressed, so closing the sheet any other way drops the draft.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.input.LicensePlateInputPolicy
import com.talvedor.lushu.android.core.input.PlateEdit
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlin.math.max

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PtlsPlateInput(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // Decides whether the sheet and all the draft state remembered below it are in the
    // composition.
    var showSheet by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Focus is cleared and the soft keyboard hidden first, so it is not left open beside the
    // keypad sheet.
    OutlinedButton(
        onClick = {
            focusManager.clearFocus()
            keyboardController?.hide()
            showSheet = true
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("plate_open"),
        enabled = enabled,
    ) {
        Text(value.ifBlank { "填写车牌号" }, color = PtlsColors.bodyText)
    }

    // The remember calls below run only past this return, so closing or disabling forgets the
    // draft, and reopening starts again from value.
    if (!showSheet || !enabled) return

    var maxLength by remember { mutableIntStateOf(LicensePlateInputPolicy.suggestedLength(value)) }
    var fieldValue by remember {
        // The cursor starts at the end of the initial text, capped at maxLength; for example, a
        // 5-character value with maxLength 7 puts it at 5.
        mutableStateOf(TextFieldValue(LicensePlateInputPolicy.limited(value, maxLength), TextRange(value.length.coerceAtMost(maxLength))))
    }
    val clipboard = LocalClipboardManager.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The selection always collapses to one cursor clamped to 0..text.length; for example, cursor
    // 9 on trimmed 8-character text becomes 8.
    fun edit(edit: PlateEdit) {
        val text = LicensePlateInputPolicy.limited(edit.text, maxLength)
        fieldValue = TextFieldValue(text, TextRange(edit.cursor.coerceIn(0, text.length)))
    }

    // Re-applies the current draft so that switching from 8 to 7 trims the text under the new
    // limit.
    fun changeLength(length: Int) {
        maxLength = length
        edit(PlateEdit(fieldValue.text, fieldValue.selection.start))
    }

    ModalBottomSheet(onDismissRequest = { showSheet = false }, sheetState = sheetState, containerColor = PtlsColors.pageBackground) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("车牌号", style = MaterialTheme.typography.titleMedium)
                // Done is enabled only for an empty draft or one exactly maxLength long, so 6
                // characters with length 7 cannot be confirmed.
                TextButton(
                    onClick = { onValueChange(fieldValue.text); showSheet = false },
                    modifier = Modifier.testTag("plate_done"),
                    enabled = fieldValue.text.isEmpty() || fieldValue.text.length == maxLength,
                ) { Text("完成") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(maxLength == 7, { changeLength(7) }, label = { Text("7 位") })
                FilterChip(maxLength == 8, { changeLength(8) }, label = { Text("8 位") })
            }

            OutlinedTextField(
                value = fieldValue,
                // Only the cursor/selection is taken from the field; the text is edited through the keypad.
                onValueChange = { fieldValue = it.copy(text = fieldValue.text) },
                modifier = Modifier.fillMaxWidth().testTag("plate_editor"),
                readOnly = true,
                trailingIcon = { Text("${fieldValue.text.length}/$maxLength", style = MaterialTheme.typography.bodySmall) },
                singleLine = true,
            )

            // A cursor at position 0 offers the province list; anywhere else it offers digits and
            // Latin letters.
            val editInitial = fieldValue.selection.start == 0
            val characters = if (editInitial) LicensePlateInputPolicy.provinces
            else "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ".map(Char::toString)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                characters.forEach { chinese ->
                    TextButton(
                        onClick = {
                            // At the start of a non-empty plate, a province replaces the existing first character.
                            val target = if (editInitial && fieldValue.text.isNotEmpty()) {
                                // With a collapsed cursor at 0 on "A12", the range passed becomes
                                // 0 to 1 rather than 0 to 0, so insert receives the first
                                // character as the span to replace.
                                max(1, fieldValue.selection.end)
                            } else {
                                fieldValue.selection.end
                            }
                            edit(LicensePlateInputPolicy.insert(fieldValue.text, fieldValue.selection.start, target, chinese))
                        },
                        modifier = Modifier.sizeIn(44.dp, 44.dp).semantics { contentDescription = "输入$chinese" },
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(4.dp),
                    ) { Text(chinese) }
                }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Resets the draft to empty with the cursor at 0; the length choice is kept.
                TextButton(onClick = { edit(PlateEdit("", 0)) }) { Text("清空") }
                // Nothing happens when the clipboard has no text; pasted text replaces the whole
                // draft, goes through edit, and so is trimmed to maxLength with the cursor left at
                // its end.
                TextButton(
                    onClick = { clipboard.getText()?.text?.let { edit(PlateEdit(it, it.length)) } },
                    modifier = Modifier.testTag("plate_paste"),
                ) { Text("粘贴") }
                // Passes the whole current selection to the policy, which decides what is removed
                // and where the cursor lands.
                TextButton(
                    onClick = { edit(LicensePlateInputPolicy.delete(fieldValue.text, fieldValue.selection.start, fieldValue.selection.end)) },
                    modifier = Modifier.testTag("plate_delete"),
                ) { Text("删除") }
            }
        }
    }
}
