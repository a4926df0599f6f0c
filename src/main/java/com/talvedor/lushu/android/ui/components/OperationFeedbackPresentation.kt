/*
 * Immutable value pairing a background Color with a PtlsFinalIcon, compared and copied by value.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.ui.graphics.Color

data class OperationFeedbackPresentation(
  val background: Color,
  val icon: PtlsFinalIcon
)
