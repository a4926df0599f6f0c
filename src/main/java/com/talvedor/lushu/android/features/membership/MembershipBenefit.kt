/*
 * Holds one benefit's icon, title, subtitle and optional tag; private to this file.
 */
package com.talvedor.lushu.android.features.membership

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

private data class MembershipBenefit(
    val icon: PtlsFinalIcon,
    val title: String,
    val subtitle: String,
    val tag: String? = null,
)
