/*
 * Gates gift requests on the session token and a generation counter: bindCurrentSession must run
 * before begin can succeed, and isCurrent rejects a request once invalidate or a new bind has run.
 */
package com.talvedor.lushu.android.features.gifting

/** Generation and identity gate for gift requests. */
class GiftRequestGate(private val readToken: () -> String?) {
    private var boundToken: String? = null
    private var generation = 0L

    fun bindCurrentSession(): Unit {
        generation += 1
        boundToken = readToken().orEmpty()
    }

    fun begin(requireLogin: Boolean = true): GiftRequest? {
        val token = readToken().orEmpty()
        // A null token reads as empty, so before any bind the bound null never equals it and begin
        // returns null.
        if (boundToken != token) {
            return null
        }
        if (requireLogin && token.isBlank()) {
            return null
        }
        return GiftRequest(generation, token)
    }

    fun invalidate(): Unit {
        generation += 1
        boundToken = null
    }

    fun isCurrent(request: GiftRequest): Boolean {
        return request.generation == generation &&
            boundToken == request.token &&
            readToken().orEmpty() == request.token
    }
}
