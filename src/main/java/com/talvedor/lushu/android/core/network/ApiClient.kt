/*
 * Lazily builds and caches one Retrofit PtlsApiService per transport policy: general, auth,
 * mutation, trip routing and content asset export. Each accessor uses double-checked locking on
 * the ApiClient object, so at most one instance per policy is built, always from the application
 * context. build assembles an OkHttp client whose application interceptors run in the order added,
 * followed by one network interceptor, with read and call timeouts from the policy and a fixed
 * 15-second connect timeout.
 */
package com.talvedor.lushu.android.core.network

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * Responses with extra fields or loosely formatted JSON still decode instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    @Volatile
    private var service: PtlsApiService? = null

    fun service(context: Context): PtlsApiService {
        return service ?: synchronized(this) {
            service ?: build(context.applicationContext, ApiTransportPolicies.default).also {
                service = it
            }
        }
    }

    @Volatile
    private var authServiceInstance: PtlsApiService? = null

    fun authService(context: Context): PtlsApiService {
        return authServiceInstance ?: synchronized(this) {
            authServiceInstance ?: build(context.applicationContext, ApiTransportPolicies.authSingleAttempt).also {
                authServiceInstance = it
            }
        }
    }

    @Volatile
    private var mutationServiceInstance: PtlsApiService? = null

    fun mutationService(context: Context): PtlsApiService {
        return mutationServiceInstance ?: synchronized(this) {
            mutationServiceInstance ?: build(context.applicationContext, ApiTransportPolicies.mutationSingleAttempt).also {
                mutationServiceInstance = it
            }
        }
    }

    @Volatile
    private var trip40RoutingServiceInstance: PtlsApiService? = null

    fun trip40RoutingService(context: Context): PtlsApiService =
        trip40RoutingServiceInstance ?: synchronized(this@ApiClient) {
            trip40RoutingServiceInstance ?: build(context.applicationContext, ApiTransportPolicies.trip40Routing).also {
                trip40RoutingServiceInstance = it
            }
        }

    @Volatile
    private var contentAssetExportServiceInstance: PtlsApiService? = null

    fun contentAssetExportService(context: Context): PtlsApiService =
        contentAssetExportServiceInstance ?: synchronized(this@ApiClient) {
            contentAssetExportServiceInstance ?: build(
                context.applicationContext,
                ApiTransportPolicies.contentAssetExport
            ).also { contentAssetExportServiceInstance = it }
        }

    /**
     * Every accessor passes the application context, so the token store and consent interceptor
     * never hold an Activity.
     */
    private fun build(context: Context, policy: HttpTransportPolicy): PtlsApiService {
        val tokenStore = TokenStore.shared(context)
        val okHttpClientBuilder = OkHttpClient.Builder()
            .eventListenerFactory(MapHttpTiming.factory)
            .retryOnConnectionFailure(policy.retryOnConnectionFailure)
            .followRedirects(policy.followRedirects)
            .followSslRedirects(policy.followSslRedirects)
            .addInterceptor(PrivacyConsentInterceptor(context))
            .addInterceptor(AuthInterceptor(tokenStore))
        // Only ApiTransportPolicies.default passes guardDefaultMutations = true; the other
        // policies rely on the constructor default.
        if (policy.guardDefaultMutations) {
            okHttpClientBuilder.addInterceptor(DefaultTransportRequestGuard())
        }
        val okHttpClient = okHttpClientBuilder
            .addInterceptor(ContentTypeInterceptor())
            .addInterceptor(SessionInterceptor(tokenStore))
            .addInterceptor(NetworkLogInterceptor())
            .addNetworkInterceptor(BackendCredentialScopeInterceptor(BackendCredentialScope()))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(policy.readTimeoutSeconds, TimeUnit.SECONDS)
            .callTimeout(policy.callTimeoutSeconds, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(AppConfig.API_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PtlsApiService::class.java)
    }
}
