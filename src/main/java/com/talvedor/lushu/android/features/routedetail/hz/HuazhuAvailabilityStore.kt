/*
 * Lazily builds one process-wide availability controller, using double-checked locking on a
 * volatile field. The controller's read call goes through the API client's availability endpoint.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.content.Context
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

object HuazhuAvailabilityStore {
    @Volatile
    private var shared: HuazhuAvailabilityController? = null

    fun shared(context: Context): HuazhuAvailabilityController =
        shared ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two controllers. A context passed on later calls is ignored.
            shared ?: HuazhuAvailabilityController(read = {
                ApiClient.service(context.applicationContext).hzAvailability(ExplicitAuthToken(""))
            }).also { shared = it }
        }
}
