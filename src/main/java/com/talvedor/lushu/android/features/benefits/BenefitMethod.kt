/*
 * Lists the delivery methods a benefit policy may declare, matched by name.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitMethod { HUAZHU, ROUTE_GIFT, PARTNER_LINK, PARTNER_COUPON, SHIPPING, CODE, MANUAL_ACTIVATION }
