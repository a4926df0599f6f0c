package com.talvedor.lushu.android.features.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Icon draws itself with the Modifier the caller passes in; tag defaults to null.
 */
private data class ProfileFeature(
  val title: String,
  val icon: @Composable (Modifier) -> Unit,
  val onClick: () -> Unit,
  val tag: String? = null,
)
