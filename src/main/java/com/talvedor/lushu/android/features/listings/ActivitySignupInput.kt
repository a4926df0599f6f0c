/*
 * Raw signup form values, checked by validationMessage before payload builds the request.
 */
package com.talvedor.lushu.android.features.listings

data class ActivitySignupInput(
    val activityId: Long,
    val activityTitle: String,
    val name: String,
    val phone: String,
    val peopleCount: Int,
    val remark: String,
    val plate: String = "",
    val vehicleType: String = "",
)
