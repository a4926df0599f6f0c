/*
 * Pairs one feedback message with its type for OperationFeedbackCenter.
 */
package com.talvedor.lushu.android.ui.components

data class OperationFeedbackEvent(val message: String, val type: OperationFeedbackType)
