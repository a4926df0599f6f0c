/*
 * Holds the backend response code 10033 as a private constant.
 */
package com.talvedor.lushu.android.features.routedetail.poi

private const val NO_ENTITLEMENT_CODE = 10033
