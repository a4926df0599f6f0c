package com.talvedor.lushu.android.features.tripplans

/** Captures the signed-in token for one action; its result counts only while that token is still signed in. */
class TripPlanCreationSessionGate(private val readToken: () -> String?) {
    fun begin(): CreationSession? = readToken()?.takeIf { it.isNotBlank() }?.let(::CreationSession)

    fun isCurrent(session: CreationSession): Boolean = readToken() == session.token
}
