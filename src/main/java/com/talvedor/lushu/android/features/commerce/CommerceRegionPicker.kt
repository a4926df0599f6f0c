/*
 * Shows a bottom sheet where the user picks a province, a city and a district in turn, and reports
 * the three chosen names. Region data is loaded off the main thread and is reloaded when the user
 * retries after a failure. Once loaded, the selection is prefilled from the given address.
 * `selected` holds the chosen path from the top level down, and `level` is the tab being browsed.
 * Picking an entry cuts `selected` back to the current level, appends the entry and moves one
 * level deeper.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommerceRegionPicker(
    address: CommerceAddress,
    onDismiss: () -> Unit,
    onSelected: (province: String, city: String, district: String) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    var regions by remember { mutableStateOf<CommerceRegions?>(null) }
    var loadError by remember { mutableStateOf(false) }
    var loadAttempt by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<List<CommerceRegion>>(emptyList()) }
    var level by remember { mutableIntStateOf(0) } // 0省/自治区,1城市,2区县
    val listState = rememberLazyListState()
    // Holds the codes of the choices above the current level, so the list scrolls back to the top
    // when the level changes or a parent choice changes. For example, at level 1 with province P
    // the key is [P's code], and picking another province changes it.
    val regionScrollKey = selected.take(level).map { it.code }
    LaunchedEffect(level, regionScrollKey) {
        listState.scrollToItem(0)
    }

    // Runs on first composition and again each time the retry button increments `loadAttempt`. On
    // failure `regions` keeps its earlier value and only the error flag is set.
    LaunchedEffect(loadAttempt) {
        loadError = false
        val result = withContext(Dispatchers.IO) {
            runCatching { CommerceRegionAssets.load(context) }
        }
        result.onSuccess { loaded ->
            regions = loaded
            selected = loaded.resolve(address)
            // The level is capped at 2 because there is no fourth tab. A prefill of 3 regions
            // opens the district tab, 1 region opens the city tab, and none opens the province
            // tab.
            level = selected.size.coerceAtMost(2)
        }
        if (result.isFailure) loadError = true
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PtlsColors.pageBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            Text("选择所在地区", style = MaterialTheme.typography.titleLarge)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A tab is enabled up to one past the last choice. With only a province chosen,
                // tabs 0 and 1 are enabled and tab 2 is disabled. Each tab shows its chosen name,
                // or its default title when nothing is chosen at that level.
                listOf("省 / 自治区", "城市", "区 / 县").forEachIndexed { index, title ->
                    TextButton(
                        onClick = { level = index },
                        enabled = index <= selected.size,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("commerce_region_level_$index"),
                    ) {
                        Text(
                            selected.getOrNull(index)?.name ?: title,
                            color = if (level == index) PtlsColors.brandGreen else PtlsColors.secondaryText,
                        )
                    }
                }
            }
            val loaded = regions
            // The error check comes before the loading check. Returning early from the column also
            // hides the list and the confirm button.
            if (loadError) {
                Text("地区列表加载失败，请重试")
                TextButton(onClick = { loadAttempt += 1 }) { Text("重试") }
                return@Column
            }
            if (loaded == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                return@Column
            }
            // A missing parent choice yields an empty list rather than failing.
            val options = when (level) {
                0 -> loaded.provinces
                1 -> selected.firstOrNull()?.let { loaded.cities(it) }.orEmpty()
                else -> selected.getOrNull(1)?.let { loaded.districts(it) }.orEmpty()
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .testTag("commerce_region_list"),
            ) {
                // Region codes must be unique within one list, because LazyColumn rejects
                // duplicate keys.
                items(options, key = { it.code }) { option ->
                    TextButton(
                        onClick = {
                            selected = selected.take(level) + option
                            if (level < 2) level += 1
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("commerce_region_${option.code}"),
                    ) {
                        // The check mark compares codes with the choice already stored for the
                        // level being browsed.
                        Text(option.name + if (selected.getOrNull(level)?.code == option.code) " ✓" else "")
                    }
                }
                if (options.isEmpty()) item { Text("") }
            }
            // Confirm is enabled only with a full three-level path, and it passes names, not
            // codes.
            val complete = selected.size == 3
            Button(
                onClick = {
                    onSelected(selected[0].name, selected[1].name, selected[2].name)
                },
                enabled = complete,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("commerce_region_confirm"),
            ) { Text("确认地址") }
            Spacer(Modifier.height(12.dp))
        }
    }
}
