/*
 * Declares the customer endpoints as Retrofit suspend functions, each turning path, query or JSON
 * body values into one typed response object. Paths carry no leading slash, so Retrofit resolves
 * them relative to the base URL the client is built with. A non-2xx reply is thrown as an
 * HttpException from the suspending call instead of returning a body.
 */
package app.garrerel.customer.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CustomerApi {
    @GET("customer/locations")
    suspend fun locations(): LocationsResponse

    /**
     * Coordinates travel in the request body instead of the query string.
     */
    @POST("customer/nearest-location")
    suspend fun nearestLocation(@Body request: LocationRequest): NearestLocationResponse

    @GET("customer/geocode")
    suspend fun geocode(@Query("q") query: String): GeocodeResponse

    @POST("customer/login")
    suspend fun login(@Body request: CustomerLoginRequest): CustomerAuthResponse

    @POST("customer/register")
    suspend fun register(@Body request: CustomerRegisterRequest): CustomerAuthResponse

    @POST("customer/logout")
    suspend fun logout(): ApiMessage

    @GET("customer/workspace")
    suspend fun workspace(): WorkspaceResponse

    /**
     * Retrofit URL-encodes both IDs, so a slash inside one stays within its own path segment.
     */
    @GET("customer/locations/{tenant}/merchants/{merchant}")
    suspend fun merchant(
        @Path("tenant") tenantId: String,
        @Path("merchant") merchantId: String,
    ): MerchantResponse

    /**
     * A null search makes Retrofit leave out q entirely rather than send an empty value.
     */
    @GET("customer/locations/{tenant}/storefront")
    suspend fun storefront(
        @Path("tenant") tenantId: String,
        @Query("q") search: String? = null,
    ): StorefrontResponse

    @POST("customer/orders/quote")
    suspend fun quote(@Body request: QuoteRequest): QuoteResponse

    @POST("customer/orders")
    suspend fun checkout(@Body request: CheckoutRequest): CheckoutResponse

    @POST("customer/errands/quote")
    suspend fun quoteErrand(@Body request: ErrandQuoteRequest): ErrandQuoteResponse

    /**
     * Errand checkout shares CheckoutResponse with order checkout, though its quote and request
     * types differ.
     */
    @POST("customer/errands")
    suspend fun checkoutErrand(@Body request: ErrandCheckoutRequest): CheckoutResponse

    /**
     * A null status omits the filter; page is 1 unless the caller passes another value.
     */
    @GET("customer/orders")
    suspend fun orders(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
    ): OrdersResponse

    @GET("customer/orders/{order}")
    suspend fun order(@Path("order") orderId: String): OrderResponse

    /**
     * Cancel and both rating calls answer with an OrderResponse rather than an ApiMessage.
     */
    @POST("customer/orders/{order}/cancel")
    suspend fun cancel(
        @Path("order") orderId: String,
        @Body request: CancelRequest,
    ): OrderResponse

    @POST("customer/orders/{order}/rating")
    suspend fun rate(
        @Path("order") orderId: String,
        @Body request: RatingRequest,
    ): OrderResponse

    /**
     * Takes the same RatingRequest as rate and differs only in the path.
     */
    @POST("customer/orders/{order}/merchant-rating")
    suspend fun rateMerchant(
        @Path("order") orderId: String,
        @Body request: RatingRequest,
    ): OrderResponse

    @GET("customer/alerts")
    suspend fun alerts(): AlertsResponse

    @POST("customer/alerts/read-all")
    suspend fun readAllAlerts(): ApiMessage

    @POST("customer/addresses")
    suspend fun saveAddress(@Body request: AddressRequest): AddressResponse

    /**
     * Address IDs are Long, unlike the String order and case IDs; an update PATCHes a full
     * AddressRequest.
     */
    @PATCH("customer/addresses/{address}")
    suspend fun updateAddress(
        @Path("address") addressId: Long,
        @Body request: AddressRequest,
    ): AddressResponse

    @DELETE("customer/addresses/{address}")
    suspend fun deleteAddress(@Path("address") addressId: Long): AddressResponse

    @PATCH("customer/password")
    suspend fun password(@Body request: PasswordRequest): ApiMessage

    @PATCH("customer/profile")
    suspend fun profile(@Body request: ProfileRequest): ProfileResponse

    // Plain @DELETE does not allow a request body in Retrofit
    @HTTP(method = "DELETE", path = "customer/account", hasBody = true)
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): ApiMessage

    @POST("customer/device-tokens")
    suspend fun registerDeviceToken(@Body request: DeviceTokenRequest): ApiMessage

    /**
     * Shares its path with registerDeviceToken; only the HTTP method and body type differ.
     */
    @HTTP(method = "DELETE", path = "customer/device-tokens", hasBody = true)
    suspend fun deleteDeviceToken(@Body request: DeleteDeviceTokenRequest): ApiMessage

    @GET("customer/support-cases")
    suspend fun supportCases(): SupportCasesResponse

    @POST("customer/support-cases")
    suspend fun createSupportCase(@Body request: CreateSupportCaseRequest): SupportCaseResponse

    /**
     * The case ID is a path-encoded string; the reply returns a SupportCaseResponse just like
     * createSupportCase.
     */
    @POST("customer/support-cases/{case}/reply")
    suspend fun replySupportCase(
        @Path("case") caseId: String,
        @Body request: SupportReplyRequest,
    ): SupportCaseResponse
}
