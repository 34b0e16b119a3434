/*
 * Combines calls to a remote customer API with local state: the selected location, a
 * single-merchant cart and pending checkout request ids are kept in a private SharedPreferences
 * file, and the session token is kept in the token store. Cart lines are stored as Gson JSON, and
 * most cart edits go through saveCart, which also drops the stored checkout request id. Food and
 * errand checkouts build a JSON signature from their normalized inputs and reuse a stored UUID
 * while that signature matches. The id is cleared only after the API call succeeds. Most other
 * members pass straight through to the API, and readableError turns failures into user-facing
 * text.
 */
package app.garrerel.customer.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException
import java.io.IOException
import java.lang.reflect.Type
import java.util.UUID

class CustomerRepository(context: Context, private val api: CustomerApi, private val tokenStore: SecureTokenStore) {
    /**
     * The private preferences file holds the location JSON, the cart JSON and two id/signature
     * pairs under the companion keys.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("garrerel_customer", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic List<CartLine> type, so Gson builds CartLine elements
     * instead of untyped maps.
     */
    private val cartType: Type = object : TypeToken<List<CartLine>>() {}.type

    /**
     * Only the presence of a non-blank token counts; nothing here checks whether the server still
     * accepts it.
     */
    val isSignedIn: Boolean get() = !tokenStore.token().isNullOrBlank()
    fun signedInTenantId(): String? = tokenStore.tenantId()

    suspend fun locations(): List<OperatorLocation> = api.locations().locations
    suspend fun nearest(latitude: Double, longitude: Double) = api.nearestLocation(LocationRequest(latitude, longitude))
    suspend fun geocode(query: String): List<GeocodeResultDto> = api.geocode(query.trim()).results
    /**
     * A parse failure yields null, so a corrupt stored value behaves like no selection.
     */
    fun selectedLocation(): OperatorLocation? = preferences.getString(KEY_LOCATION, null)?.let { runCatching { gson.fromJson(it, OperatorLocation::class.java) }.getOrNull() }
    fun saveLocation(location: OperatorLocation) { preferences.edit().putString(KEY_LOCATION, gson.toJson(location)).apply() }
    fun clearSelectedLocation() { preferences.edit().remove(KEY_LOCATION).apply() }
    fun clearLocationAndSession() { preferences.edit().remove(KEY_LOCATION).remove(KEY_CART).apply(); tokenStore.clear() }

    /**
     * A blank search is sent as null rather than as an empty string.
     */
    suspend fun storefront(tenantId: String, search: String = "") = api.storefront(tenantId, search.ifBlank { null }).storefront
    /**
     * Fetching a merchant also reprices the stored cart against the fresh menu data.
     */
    suspend fun merchant(tenantId: String, merchantId: String): MerchantDetailDto {
        val merchant = api.merchant(tenantId, merchantId).merchant
        val existing = cart()
        val refreshed = refreshCartPrices(existing, merchant)
        // The cart is written only when the refreshed list differs by equality, because saveCart
        // would otherwise discard the checkout request id for an unchanged cart.
        if (refreshed != existing) saveCart(refreshed)
        return merchant
    }

    /**
     * If the call throws, the also block never runs, so credentials are saved only on success.
     */
    suspend fun login(tenantId: String, identifier: String, password: String, deviceName: String): CustomerAuthResponse =
        api.login(CustomerLoginRequest(tenantId, identifier.trim(), password, deviceName)).also { tokenStore.save(it.accessToken, it.tenant.id) }

    suspend fun register(tenantId: String, name: String, phone: String, email: String, password: String, confirmation: String, deviceName: String): CustomerAuthResponse =
        api.register(CustomerRegisterRequest(tenantId, name.trim(), phone.trim(), email.trim().ifEmpty { null }, password, confirmation, deviceName)).also { tokenStore.save(it.accessToken, it.tenant.id) }

    suspend fun logout() {
        // A failed server logout is ignored so that the local token is still cleared.
        runCatching { api.logout() }
        tokenStore.clear()
    }
    suspend fun registerDeviceToken(token: String, deviceName: String, appVersion: String) = api.registerDeviceToken(DeviceTokenRequest(token, deviceName, appVersion))
    suspend fun deleteDeviceToken(token: String) = api.deleteDeviceToken(DeleteDeviceTokenRequest(token))
    fun clearSession() = tokenStore.clear()

    /**
     * A missing or unparsable cart reads as an empty list.
     */
    fun cart(): List<CartLine> = preferences.getString(KEY_CART, null)?.let { runCatching { gson.fromJson<List<CartLine>>(it, cartType) }.getOrNull() } ?: emptyList()
    /**
     * Validation runs in order (orderability, quantity range, per-group choice counts, unknown
     * options, merchant mismatch), and the cart is changed only if every check passes.
     */
    fun addToCart(merchant: MerchantDetailDto, item: MenuItemDto, selectedOptionIds: Set<Int>, quantity: Int): List<CartLine> {
        requireOrderableMenuItem(merchant, item)
        require(quantity in 1..20) { "Quantity must be between 1 and 20." }
        val selectedOptions = item.optionGroups.flatMap { it.options }.filter { it.id in selectedOptionIds }
        item.optionGroups.forEach { group ->
            val count = group.options.count { it.id in selectedOptionIds }
            // For example, a group with minimum 1 and maximum 2 rejects 0 or 3 selected options
            // from that group.
            require(count in group.minimumChoices..group.maximumChoices) { "Choose ${group.minimumChoices}–${group.maximumChoices} option(s) for ${group.name}." }
        }
        // An id that matches no option in any group makes the two sizes differ, so stale
        // selections are rejected.
        require(selectedOptions.size == selectedOptionIds.size) { "One selected option is no longer available." }
        val current = cart().toMutableList()
        // The cart holds one merchant at a time; the merchant of the first line decides which one.
        if (current.isNotEmpty() && current.first().merchantId != merchant.id) {
            throw IllegalArgumentException("Your cart already contains items from another merchant. Clear it before changing stores.")
        }
        val optionIds = selectedOptionIds.sorted()
        // Sorting makes the order of choices irrelevant: merchant 7, item 12 and options {5, 3}
        // always give "7|12|3,5", so identical choices merge into one line.
        val signature = listOf(merchant.id, item.id, optionIds.joinToString(",")).joinToString("|")
        val unitPrice = selectedItemUnitPrice(item, selectedOptionIds)
        val index = current.indexOfFirst { it.signature == signature }
        if (index >= 0) {
            val nextQuantity = current[index].quantity + quantity
            // The cap applies to the merged line, so 15 already in the cart plus 6 more is
            // rejected.
            require(nextQuantity <= 20) { "You can have up to 20 of this item with these choices. Please check your cart." }
            // A merged line takes the newly computed unit price.
            current[index] = current[index].copy(quantity = nextQuantity, unitPriceCentavos = unitPrice)
        } else {
            current.add(CartLine(signature, merchant.id, merchant.name, item.id, item.name, quantity, optionIds, selectedOptions.map { it.name }, unitPrice))
        }
        saveCart(current)
        return current
    }

    fun updateCartQuantity(signature: String, quantity: Int): List<CartLine> {
        // A quantity of 0 or less removes the line, and values above 20 are clamped to 20. An
        // unknown signature leaves the lines unchanged but still saves them.
        val updated = cart().mapNotNull { line ->
            if (line.signature != signature) line else if (quantity > 0) line.copy(quantity = quantity.coerceAtMost(20)) else null
        }
        saveCart(updated)
        return updated
    }

    fun removeCartLine(signature: String): List<CartLine> {
        val updated = cart().filterNot { it.signature == signature }
        saveCart(updated)
        return updated
    }

    fun clearCart() {
        // This also drops the food checkout request id and signature, but leaves the errand keys
        // alone.
        preferences.edit().remove(KEY_CART).remove(KEY_CHECKOUT_REQUEST_ID).remove(KEY_CHECKOUT_REQUEST_SIGNATURE).apply()
    }
    /**
     * A quote uses the same cart lines but needs no request id.
     */
    suspend fun quote(latitude: Double, longitude: Double, couponCode: String?): QuoteResponse =
        api.quote(QuoteRequest(checkoutLines(), latitude, longitude, couponCode?.trim()?.ifEmpty { null }))

    suspend fun checkout(address: String, latitude: Double, longitude: Double, instructions: String?, paymentMethod: String, couponCode: String?): CheckoutResponse {
        val lines = checkoutLines()
        val normalizedInstructions = instructions?.trim()?.ifEmpty { null }
        val normalizedCoupon = couponCode?.trim()?.ifEmpty { null }
        // Any change to the lines, address, coordinates, instructions, payment method or coupon
        // produces a different signature and therefore a fresh request id.
        val signature = gson.toJson(listOf(lines, address.trim(), latitude, longitude, normalizedInstructions, paymentMethod, normalizedCoupon))
        val requestId = stableRequestId(KEY_CHECKOUT_REQUEST_ID, KEY_CHECKOUT_REQUEST_SIGNATURE, signature)
        val response = api.checkout(CheckoutRequest(requestId, lines, address.trim(), latitude, longitude, normalizedInstructions, paymentMethod, normalizedCoupon))
        // Reached only when api.checkout returns normally; if it throws, the cart and request id
        // stay in place, so a retry with the same inputs sends the same id.
        clearCart()
        return response
    }

    suspend fun quoteErrand(pickup: GeocodeResultDto, delivery: CustomerAddressDto, budget: Double) = api.quoteErrand(
        ErrandQuoteRequest(pickup.latitude, pickup.longitude, delivery.latitude, delivery.longitude, budget)
    )

    suspend fun checkoutErrand(pickup: GeocodeResultDto, delivery: CustomerAddressDto, itemsRequested: String, budget: Double, instructions: String?, paymentMethod: String): CheckoutResponse {
        val normalizedItems = itemsRequested.trim()
        // Blank instructions fall back to the instructions saved on the delivery address.
        val normalizedInstructions = instructions?.trim()?.ifEmpty { null } ?: delivery.instructions
        val signature = gson.toJson(listOf(pickup.label, pickup.latitude, pickup.longitude, delivery.address, delivery.latitude, delivery.longitude, normalizedItems, budget, normalizedInstructions, paymentMethod))
        val requestId = stableRequestId(KEY_ERRAND_REQUEST_ID, KEY_ERRAND_REQUEST_SIGNATURE, signature)
        val response = api.checkoutErrand(ErrandCheckoutRequest(requestId, pickup.label, pickup.latitude, pickup.longitude, delivery.address, delivery.latitude, delivery.longitude, normalizedItems, budget, normalizedInstructions, paymentMethod))
        // Only the errand id and signature are cleared, because errands do not use the cart.
        preferences.edit().remove(KEY_ERRAND_REQUEST_ID).remove(KEY_ERRAND_REQUEST_SIGNATURE).apply()
        return response
    }

    suspend fun workspace() = api.workspace()
    suspend fun orders(status: String? = null, page: Int = 1) = api.orders(status, page)
    suspend fun order(id: String) = api.order(id).order
    suspend fun cancel(id: String, reason: String) = api.cancel(id, CancelRequest(reason.trim())).order
    suspend fun rate(id: String, rating: Int, review: String?) = api.rate(id, RatingRequest(rating, review?.trim()?.ifEmpty { null })).order
    suspend fun rateMerchant(id: String, rating: Int, review: String?) = api.rateMerchant(id, RatingRequest(rating, review?.trim()?.ifEmpty { null })).order
    suspend fun alerts() = api.alerts()
    suspend fun readAllAlerts() = api.readAllAlerts()
    suspend fun supportCases() = api.supportCases().cases
    suspend fun createSupportCase(orderId: String, category: String, desiredResolution: String, description: String) =
        api.createSupportCase(CreateSupportCaseRequest(orderId, category, desiredResolution, description.trim()))
    suspend fun replySupportCase(caseId: String, message: String) = api.replySupportCase(caseId, SupportReplyRequest(message.trim()))
    suspend fun saveAddress(request: AddressRequest) = api.saveAddress(request)
    suspend fun updateAddress(id: Long, request: AddressRequest) = api.updateAddress(id, request)
    suspend fun deleteAddress(id: Long) = api.deleteAddress(id)
    suspend fun profile(name: String, phone: String) = api.profile(ProfileRequest(name.trim(), phone.trim()))
    suspend fun password(current: String, password: String, confirmation: String) = api.password(PasswordRequest(current, password, confirmation))
    suspend fun deleteAccount(currentPassword: String) = api.deleteAccount(DeleteAccountRequest(currentPassword))

    /**
     * An empty cart throws here, so quote and checkout fail before any network call.
     */
    private fun checkoutLines() = cart().takeIf { it.isNotEmpty() }?.map { CheckoutLineRequest(it.itemId, it.quantity, it.optionIds) }
        ?: throw IllegalArgumentException("Your cart is empty.")

    private fun saveCart(lines: List<CartLine>) {
        // An empty list goes through clearCart, which removes the key instead of storing "[]".
        if (lines.isEmpty()) clearCart() else preferences.edit().putString(KEY_CART, gson.toJson(lines)).remove(KEY_CHECKOUT_REQUEST_ID).remove(KEY_CHECKOUT_REQUEST_SIGNATURE).apply()
    }

    // Reuses the stored request id while the request signature is unchanged, so retries stay idempotent.
    private fun stableRequestId(idKey: String, signatureKey: String, signature: String): String {
        val stored = preferences.getString(idKey, null)
        val storedSignature = preferences.getString(signatureKey, null)
        // A blank stored id is treated as absent and replaced.
        if (!stored.isNullOrBlank() && storedSignature == signature) return stored
        val requestId = UUID.randomUUID().toString()
        // apply() updates the in-memory preferences at once, so an immediate retry sees the new
        // id.
        preferences.edit().putString(idKey, requestId).putString(signatureKey, signature).apply()
        return requestId
    }

    /**
     * For HTTP errors, the first message of the first field in the errors map wins, then the
     * body's message, then a generic text with the status code. For example, a body with errors
     * {"email": ["Taken"]} gives "Taken".
     */
    fun readableError(error: Throwable): String = when (error) {
        is HttpException -> {
            val body = error.response()?.errorBody()?.string()
            // An unparsable body yields null here, which falls through to the status-code text.
            val parsed = runCatching { gson.fromJson(body, ApiError::class.java) }.getOrNull()
            parsed?.errors?.values?.firstOrNull()?.firstOrNull() ?: parsed?.message ?: "The server could not complete that request (${error.code()})."
        }
        is IOException -> "We could not reach Garrerel. Check your internet connection and try again."
        else -> error.message ?: "Something went wrong. Please try again."
    }

    /**
     * The preference keys are shared by the cart, location and request-id helpers; renaming one
     * makes previously stored values unreadable.
     */
    companion object {
        private const val KEY_LOCATION = "selected_location"
        private const val KEY_CART = "native_cart"
        private const val KEY_CHECKOUT_REQUEST_ID = "checkout_request_id"
        private const val KEY_CHECKOUT_REQUEST_SIGNATURE = "checkout_request_signature"
        private const val KEY_ERRAND_REQUEST_ID = "errand_request_id"
        private const val KEY_ERRAND_REQUEST_SIGNATURE = "errand_request_signature"
    }
}
