/*
 * Checks an optional license plate and returns an error message, or null when the plate is
 * accepted.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.input.LicensePlateInputPolicy

fun activityPlateError(value: String): String? {
    val normalized = LicensePlateInputPolicy.normalize(value)
    if (normalized.isEmpty()) return null
    // After the prefix character come one letter, four alphanumerics and one or two trailing
    // characters, so 7 or 8 characters in total.
    val valid = normalized.matches(
        Regex("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领][A-Z][A-Z0-9]{4}[A-Z0-9挂学警港澳]{1,2}$"),
    )
    return if (valid) null else "请输入正确的普通或新能源车牌号"
}
