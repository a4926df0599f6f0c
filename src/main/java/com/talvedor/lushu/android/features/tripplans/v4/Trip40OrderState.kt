/*
 * Reorder flow snapshot: busy flag, optional preview, message and no-benefit input.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40OrderState(val busy: Boolean = false, val preview: Trip40OrderPreview? = null, val message: String? = null, val noBenefitInput: Trip40OrderInput? = null)
