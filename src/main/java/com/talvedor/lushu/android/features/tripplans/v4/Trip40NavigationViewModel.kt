/*
 * Holds one navigation session for the view model's lifetime. bind clears it whenever the owner or
 * plan changes, and onCleared clears both the session and the binding.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.lifecycle.ViewModel

class Trip40NavigationViewModel : ViewModel() {
    private var owner: String? = null
    private var plan: String? = null
    private val session = Trip40NavigationSession()

    fun bind(owner: String, plan: String): Trip40NavigationSession {
        if (this.owner != owner || this.plan != plan) {
            session.clear()
            this.owner = owner
            this.plan = plan
        }
        return session
    }

    override fun onCleared() {
        session.clear()
        owner = null
        plan = null
    }
}
