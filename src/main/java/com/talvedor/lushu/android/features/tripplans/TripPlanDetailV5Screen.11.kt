package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Pre-trip checklist screen: shows loading, failure and loaded states and handles its mutation messages.
@Composable
internal fun TripPlanChecklistScreen(
    planId: Long,
    viewModel: TripPlanDetailViewModel,
    onBack: () -> Unit,
) {
    val load by viewModel.state.collectAsState()
    val checklistSync by viewModel.checklistSync.collectAsState()
    val mutation by viewModel.mutation.collectAsState()
    val context = LocalContext.current
    // Keyed on planId and viewModel, so opening another plan restarts the load; true here is the
    // same refresh flag named at the retry button.
    LaunchedEffect(planId, viewModel) {
        viewModel.load(planId, true)
    }
    // Show each mutation message once, then clear it.
    LaunchedEffect(mutation.message) {
        mutation.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Clearing the message changes this effect's key, so a later identical message still
            // restarts it and shows again.
            viewModel.consumeMutationMessage()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground)
            .statusBarsPadding(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("行前清单", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // The delegated state is copied into s because a delegated property cannot be smart-cast
        // across the branches.
        when (val s = load) {
            TripPlanLoadState.Loading -> CircularProgressIndicator(Modifier.padding(16.dp))
            is TripPlanLoadState.Failed -> Column(Modifier.padding(16.dp)) {
                Text(s.message)
                // The remembered click lambdas keep one instance across recompositions and are
                // rebuilt only when viewModel or planId changes.
                TextButton(
                    onClick = remember(viewModel, planId) { { viewModel.load(planId, refresh = true) } },
                ) { Text("重试") }
            }

            is TripPlanLoadState.Loaded -> {
                TripPlanChecklistTab(
                    s.value,
                    mutation.busyKey,
                    checklistSync,
                    remember(viewModel, planId) { { viewModel.retryChecklist(planId) } },
                    viewModel,
                )
            }
        }
    }
}
