/*
 * Builds, on first use, the one CustomerRepository the whole app shares. It pairs an OkHttp client
 * with a Retrofit CustomerApi and a SecureTokenStore. The client's interceptor asks the token
 * store for the token on every request. A token saved or cleared later therefore applies to the
 * next call without rebuilding the client.
 */
package app.garrerel.customer

import android.app.Application
import android.content.Context
import app.garrerel.customer.data.CustomerApi
import app.garrerel.customer.data.CustomerRepository
import app.garrerel.customer.data.SecureTokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the app's one CustomerRepository: Retrofit's CustomerApi, sending the session token as a
 * bearer header, and the token store in the app's private storage.
 */
class GarrerelCustomerApplication : Application() {
    /**
     * Kotlin's default lazy is synchronized, so the block runs once and concurrent first readers
     * get the same repository.
     */
    val repository: CustomerRepository by lazy {
        val tokenStore = SecureTokenStore(this)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().header("Accept", "application/json")
                // A missing or blank token sends no Authorization header at all, rather than an
                // empty bearer value.
                tokenStore.token()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        // Retrofit needs the base URL before build(); apiBaseUrl gives a non-blank system property
        // precedence over the string resource.
        val api = Retrofit.Builder()
            .baseUrl(apiBaseUrl(this))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CustomerApi::class.java)
        CustomerRepository(this, api, tokenStore)
    }

    companion object {
        /** The API base: the garrerel.api.base system property when set, else the app's setting. */
        fun apiBaseUrl(context: Context): String =
            System.getProperty("garrerel.api.base")?.takeIf { it.isNotBlank() } ?: context.getString(R.string.api_base_url)
    }
}
