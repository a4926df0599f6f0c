package com.talvedor.lushu.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.keystore.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/**
 * The phone that the app runs on under Robolectric: its keystore (the stand-in in stubs/keystore),
 * an active network with internet, as a phone online has, and free space on its data partition.
 * Robolectric's own network lacks the internet capability, so the app would show its offline pages,
 * and its StatFs reports 0 free bytes, so offline downloads would stop for want of space.
 */
object RobolectricDevice {
    fun online() {
        AndroidKeyStoreStandIn.install()
        network(internet = true)
        // 64 GiB in 4 KiB blocks, half of them free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_777_216, 8_388_608, 8_388_608)
        // Each test is a new start of the app with its own Application, as a new process on a phone;
        // the lifecycle library keeps the first one in a static factory that its view models get.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // A phone used by touch is in touch mode; out of it (Robolectric's default), a dialog's first
        // text field takes focus by itself as with a keyboard.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /** The network taken away: Wi-Fi without internet, and the backend out of reach. */
    fun offline() = network(internet = false)

    private fun network(internet: Boolean) {
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (internet) {
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        BackendServer.reachable = internet
    }
}
