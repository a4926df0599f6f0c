/*
 * Names four route entitlement categories as a plain enum with no behavior.
 */
package com.talvedor.lushu.android.features.profile

enum class RouteEntitlementKind { Permanent, Limited, Gift, Active }
