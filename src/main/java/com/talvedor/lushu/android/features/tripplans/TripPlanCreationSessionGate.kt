package com.talvedor.lushu.android.features.tripplans

/**
 * Captures the token for one action; its result counts only while the same token is still
 * stored. With requireLogin off, a signed-out user gets a session with a blank token.
 */
class TripPlanCreationSessionGate(private val readToken: () -> String?) {
    fun begin(requireLogin: Boolean = true): CreationSession? {
        val token = readToken().orEmpty()
        return if (requireLogin && token.isBlank()) null else CreationSession(token)
    }

    fun isCurrent(session: CreationSession): Boolean = readToken().orEmpty() == session.token
}
