/*
 * Loads a trip draft kept on the device and shows it, either under a plan in a list or as a banner
 * for a new plan. Each composable keeps draft and failed state and fills it from a LaunchedEffect
 * that reads the store on Dispatchers.IO. Cancellation is rethrown, and any other exception sets
 * failed. The list item shows a date range from the draft, or else from the saved plan's start
 * date and day count.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.features.tripplans.TripPlanDatePolicy
import com.talvedor.lushu.android.features.tripplans.TripPlanItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Trip40ListDraftInfo(
    plan: TripPlanItem,
    storage: Trip40DraftStorage? = null
) {
    val context = LocalContext.current
    // Keyed on plan.id, so a different plan resets both draft and failed.
    var draft by remember(plan.id) { mutableStateOf<Trip40Plan?>(null) }
    var failed by remember(plan.id) { mutableStateOf(false) }
    LaunchedEffect(plan.id) {
        try {
            // A passed-in storage replaces the account store; if forCurrentAccount yields null,
            // draft stays null and no failure shows.
            draft = withContext(Dispatchers.IO) {
                (storage ?: Trip40DraftStore.forCurrentAccount(context))?.read(plan.id.toString())
            }
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled read is not reported as a read failure.
            throw exception
        } catch (_: Exception) {
            failed = true
        }
    }
    // Prefer the local draft's dates, fall back to the saved plan's.
    val date = draft?.let(Trip40Rules::dateRange)
        ?: Trip40Rules.dateRange(TripPlanDatePolicy.parse(plan.startDate), plan.dayCount)
    // If neither source yields a range, no date line is drawn.
    date?.let {
        Text(
            text = it,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp).testTag("trip40_list_date_${plan.id}")
        )
    }
    draft?.let {
        Text(
            text = "本机草稿 · ${it.name} · 尚未保存到账号",
            fontSize = 12.sp
        )
    }
    // On failure draft stays null, so only this notice shows for the draft.
    if (failed) {
        Text(
            text = "本机草稿暂时无法读取，请打开行程后重试",
            fontSize = 12.sp
        )
    }
}

@Composable
fun Trip40NewDraftBanner(onResume: () -> Unit) {
    val context = LocalContext.current
    var draft by remember { mutableStateOf<Trip40Plan?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The Unit key reads once each time the banner enters composition.
    LaunchedEffect(Unit) {
        try {
            draft = withContext(Dispatchers.IO) {
                // The draft stored under the key "new".
                Trip40DraftStore.forCurrentAccount(context)?.read("new")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            failed = true
        }
    }
    if (failed) {
        // The failure button still calls onResume, so the user can open the plan and retry.
        OutlinedButton(onClick = onResume) {
            Text("本机草稿暂时无法读取")
        }
    }
    draft?.let {
        OutlinedButton(
            onClick = onResume,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 54.dp)
        ) {
            Column {
                Text(it.name, fontSize = 15.sp)
                Trip40Rules.dateRange(it)?.let { date -> Text(date, fontSize = 13.sp) }
                Text("本机草稿，尚未保存到账号 · 查看本机草稿", fontSize = 12.sp)
            }
        }
    }
}
