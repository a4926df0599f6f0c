/*
 * Enumerates three hotel member states: Member, Unknown and NonMember.
 */
package com.talvedor.lushu.android.features.routedetail.journey

enum class JourneyHotelMemberState {
    Member,
    Unknown,
    NonMember,
}
