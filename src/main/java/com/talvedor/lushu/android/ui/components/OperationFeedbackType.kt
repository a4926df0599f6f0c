/*
 * Four fixed feedback kinds, declared in this order and carrying no data.
 */
package com.talvedor.lushu.android.ui.components

enum class OperationFeedbackType {
  Success,
  Warning,
  Error,
  Pending
}
