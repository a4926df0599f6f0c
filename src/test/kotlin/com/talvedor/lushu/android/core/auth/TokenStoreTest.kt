package com.talvedor.lushu.android.core.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun savedTokenSurvivesANewStoreAndIsRemovedOnlyWhileItStillMatches() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A separate instance writes, so the read below shows the token outlives the instance that
        // stored it.
        TokenStore(context).writeToken("t1")
        val store = TokenStore(context)
        assertEquals("t1", store.readToken())
        assertFalse(store.clearIfCurrent("stale"))
        // An empty string does not match either, and the token stays.
        assertFalse(store.clearIfCurrent(""))
        assertEquals("t1", store.readToken())
        assertTrue(store.clearIfCurrent("t1"))
        assertNull(store.readToken())
    }
}
