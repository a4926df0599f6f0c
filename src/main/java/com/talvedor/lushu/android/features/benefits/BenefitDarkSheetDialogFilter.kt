/*
 * Predicate that is true only for DialogWindowProvider instances; null and other values give
 * false.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.ui.window.DialogWindowProvider

private object BenefitDarkSheetDialogFilter : (Any?) -> Boolean {
    override fun invoke(window: Any?) = window is DialogWindowProvider
}
