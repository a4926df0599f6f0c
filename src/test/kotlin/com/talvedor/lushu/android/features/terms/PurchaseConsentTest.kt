/*
 * Checks a purchase consent gate that reads the account, terms version and clock through lambdas,
 * so tests flip the backing vars to simulate an account switch or a new terms version. The
 * purchase action runs only after begin, accept and confirm all happen under one request id for
 * the same account. It also checks a reference-counted secure-flag lease.
 */
package com.talvedor.lushu.android.features.terms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseConsentTest {
    private var account: String? = "13800000000"
    private var version = ResourceTerms.VERSION
    /**
     * The clock is fixed at 42, which becomes the recorded click time.
     */
    private val gate = PurchaseConsentGate({ account }, { version }, { 42L })

    @Test
    fun purchaseRunsOnlyAfterAcceptanceByTheSameAccountAndVersion() {
        var runs = 0
        gate.begin(digitalContent = true) { runs++ }
        val id = gate.state.value!!.requestId
        // Confirming before accepting does not run the purchase.
        gate.confirm(id)
        assertEquals(0, runs)
        gate.accept(id, true)
        account = "13900000000"
        // The account changed after acceptance, so confirm runs nothing and clears the pending
        // request.
        gate.confirm(id)
        assertEquals(0, runs)
        assertNull(gate.state.value)
        account = "13800000000"
        // A fresh begin under the original account issues a new request id that must be accepted
        // again.
        gate.begin(digitalContent = true) { runs++ }
        val next = gate.state.value!!.requestId
        gate.accept(next, true)
        gate.confirm(next)
        assertEquals(1, runs)
    }

    @Test
    fun explicitClickIsForgottenWhenTheTermsVersionChanges() {
        gate.confirmExplicitClick("NODE") {}
        assertEquals(TermsClickEvent(ResourceTerms.VERSION, 42L, "NODE"), gate.lastClick)
        version = "V2099"
        // The stored click is checked against the current version, so it reads as null after the
        // version changes.
        assertNull(gate.lastClick)
    }

    @Test
    fun secureLeaseRestoresTheFlagOnlyAfterTheLastRelease() {
        val secure = mutableMapOf("w" to false, "already" to true)
        // Reads and sets the secure flag per key through the two lambdas.
        val lease = SecureContentLease<String>({ secure.getValue(it) }, { w, on -> secure[w] = on })
        val first = lease.acquire("w")
        val second = lease.acquire("w")
        // Releasing twice with the first handle counts once, so the second holder keeps the flag
        // on.
        first(); first()
        assertTrue(secure.getValue("w"))
        second()
        // The last release restores the original false.
        assertEquals(false, secure.getValue("w"))
        // A key that was already secure stays secure after its release.
        lease.acquire("already")()
        assertTrue(secure.getValue("already"))
    }
}
