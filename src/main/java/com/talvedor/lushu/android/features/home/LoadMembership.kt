package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.auth.MembershipStatusMapper
import com.talvedor.lushu.android.features.home.map.overviewMapAllowedFromUserInfo

/** Reads the home membership + overview-map access state for the signed-in account. */
internal suspend fun HomeViewModel.loadMembership(requestId: Long, token: String) {
    // Skip the request if a newer one started or the token changed before this one ran.
    if (requestId != membershipRequestId || readToken() != token) return
    val profile =
        runCatching {
            val response = membershipSource.profile(token)
            // A non-success response becomes a failure, so onFailure receives the server's display
            // message.
            if (!response.isSuccess) error(response.displayMessage)
            val status = MembershipStatusMapper.from(response.data)
            Triple(status.isEffective, status.isLimited, overviewMapAllowedFromUserInfo(response.data))
        }
    // Drop the result if a newer request was started or the account changed in the meantime.
    if (requestId != membershipRequestId || readToken() != token) return
    profile.onSuccess { (isEffective, isLimited, overviewAllowed) ->
        _membership.value = homeMembershipStateOf(effective = isEffective, limited = isLimited)
        _overviewMapAccess.value = overviewAllowed
    }.onFailure {
        // Overview access is reset to null rather than false when the profile cannot be read.
        _membership.value = HomeMembershipState.Failed
        _overviewMapAccess.value = null
    }
}
