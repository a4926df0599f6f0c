package com.talvedor.lushu.android.core.config

import android.content.Context
import java.util.UUID

/** A random id made once per installation and kept until the app's data is cleared. */
object InstallationIdStore {
    private const val PREFERENCES = "ptls_installation"
    private const val ID = "installation_id"

    @Synchronized
    fun get(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(ID, it).apply() }
    }
}
