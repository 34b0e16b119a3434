// Stand-in for the customer app's API server and update feed, which cannot be had here. It serves
// every endpoint of CustomerApi and GET mobile-updates/customer under /api/v1/ on 127.0.0.1 only,
// from its own small data set (data.json beside this file), and does the work from what it is sent:
// accounts and tokens, nearest location by distance, storefront search, menus, quotes, orders that
// move through statuses, alerts, addresses, support cases. Run it on its own with the README
// command; tests start it in-process.
package garrerel.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** A validation failure or refusal, answered with its HTTP status, message and field errors. */
class ApiFailure(val status: Int, message: String, val field: String? = null) : Exception(message)

class StandInServer(dataFile: File = File("stubs/server/data.json")) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val tenants = data["locations"].asJsonArray.map { it.asJsonObject }
    private var http: HttpServer? = null

    /** Milliseconds between order statuses; 0 or less moves a new order straight to delivered. */
    @Volatile var statusStepMillis = 45_000L
    /** The update feed's policy: latest and minimum version codes, name and notes. */
    @Volatile var latestVersionCode = 37
    @Volatile var minimumVersionCode = 0
    @Volatile var latestVersionName = "1.6.8"
    @Volatile var updateNotes = ""

    private class Customer(val id: String, val tenantId: String, var name: String, var phone: String, val email: String?, var password: String) {
        val addresses = mutableListOf<JsonObject>()
        val alerts = mutableListOf<JsonObject>()
        val deviceTokens = mutableSetOf<String>()
    }

    private class Order(val json: JsonObject, val customer: Customer, val requestId: String, val createdAt: Long) {
        var statusIndex = 0
        var cancelled = false
    }

    private val customers = mutableListOf<Customer>()
    private val tokens = mutableMapOf<String, Customer>()
    private val orders = mutableListOf<Order>()
    private val supportCases = mutableListOf<Pair<Customer, JsonObject>>()
    private var sequence = 1000

    private val statuses = listOf(
        "pending" to "Waiting for the store",
        "accepted" to "Preparing your order",
        "rider_assigned" to "Rider assigned",
        "picked_up" to "On the way",
        "delivered" to "Delivered",
    )

    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
    }

    /** Ends every session, as an expiry would: the next call with an old token answers 401. */
    @Synchronized
    fun expireSessions() = tokens.clear()

    /** Opens or closes a store for orders, as its owner would. */
    @Synchronized
    fun setAcceptingOrders(merchantId: String, accepting: Boolean) =
        tenants.flatMap { it["merchants"].asJsonArray.map { m -> m.asJsonObject } }.first { it["id"].asString == merchantId }.addProperty("acceptingOrders", accepting)

    /** The request ids of the orders placed, oldest first. */
    @Synchronized
    fun orderRequestIds(): List<String> = orders.map { it.requestId }

    /** Device tokens the customer with this email or phone has registered. */
    @Synchronized
    fun deviceTokensOf(identifier: String): Set<String> = customers.firstOrNull { it.email == identifier || it.phone == identifier }?.deviceTokens?.toSet().orEmpty()

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val body: JsonElement = try {
            synchronized(this) { route(exchange) { status = it } }
        } catch (failure: ApiFailure) {
            status = failure.status
            error(failure.message.orEmpty(), failure.field)
        } catch (failure: Exception) {
            status = 400
            error(failure.message ?: "Bad request", null)
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String, field: String?) = obj("message" to message, "errors" to field?.let { obj(it to listOf(message)) })

    private fun route(exchange: HttpExchange, setStatus: (Int) -> Unit): JsonElement {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val input = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val parts = path.split('/')
        if (path == "mobile-updates/customer" && method == "GET") return updatePolicy(exchange)
        if (parts.firstOrNull() != "customer") throw ApiFailure(404, "Not found.")
        val rest = parts.drop(1)
        when {
            method == "GET" && rest == listOf("locations") -> return obj("locations" to tenants.map { location(it, null) })
            method == "POST" && rest == listOf("nearest-location") -> return nearest(input)
            method == "GET" && rest.size == 3 && rest[0] == "locations" && rest[2] == "storefront" -> return storefront(tenant(rest[1]), query["q"])
            method == "GET" && rest.size == 4 && rest[0] == "locations" && rest[2] == "merchants" -> return obj("merchant" to merchantDetail(merchant(tenant(rest[1]), rest[3])))
            method == "POST" && rest == listOf("login") -> return login(input)
            method == "POST" && rest == listOf("register") -> { setStatus(201); return register(input) }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val customer = tokens[token] ?: throw ApiFailure(401, "Unauthenticated.")
        advanceOrders(customer)
        val tenant = tenant(customer.tenantId)
        return when {
            method == "POST" && rest == listOf("logout") -> { tokens.remove(token); message("You are signed out.") }
            method == "GET" && rest == listOf("workspace") -> workspace(customer, tenant)
            method == "GET" && rest == listOf("geocode") -> geocode(query["q"].orEmpty())
            method == "POST" && rest == listOf("orders", "quote") -> quote(customer, tenant, input).first
            method == "POST" && rest == listOf("orders") -> placeOrder(customer, tenant, input, setStatus)
            method == "POST" && rest == listOf("errands", "quote") -> obj("quote" to errandQuote(tenant, input))
            method == "POST" && rest == listOf("errands") -> placeErrand(customer, tenant, input, setStatus)
            method == "GET" && rest == listOf("orders") -> listOrders(customer, query)
            method == "GET" && rest.size == 2 && rest[0] == "orders" -> obj("order" to order(customer, rest[1]).json)
            method == "POST" && rest.size == 3 && rest[0] == "orders" && rest[2] == "cancel" -> cancel(customer, rest[1], input)
            method == "POST" && rest.size == 3 && rest[0] == "orders" && rest[2] == "rating" -> rate(customer, tenant, rest[1], input, merchant = false)
            method == "POST" && rest.size == 3 && rest[0] == "orders" && rest[2] == "merchant-rating" -> rate(customer, tenant, rest[1], input, merchant = true)
            method == "GET" && rest == listOf("alerts") -> obj("alerts" to customer.alerts.reversed(), "unreadCount" to customer.alerts.count { !it["isRead"].asBoolean })
            method == "POST" && rest == listOf("alerts", "read-all") -> { customer.alerts.forEach { it.addProperty("isRead", true) }; message("All notifications marked as read.") }
            method == "POST" && rest == listOf("addresses") -> { setStatus(201); saveAddress(customer, null, input) }
            method == "PATCH" && rest.size == 2 && rest[0] == "addresses" -> saveAddress(customer, rest[1].toLong(), input)
            method == "DELETE" && rest.size == 2 && rest[0] == "addresses" -> deleteAddress(customer, rest[1].toLong())
            method == "PATCH" && rest == listOf("profile") -> profile(customer, input)
            method == "PATCH" && rest == listOf("password") -> password(customer, input)
            method == "DELETE" && rest == listOf("account") -> deleteAccount(customer, input)
            method == "POST" && rest == listOf("device-tokens") -> { customer.deviceTokens += required(input, "token"); message("Device registered.") }
            method == "DELETE" && rest == listOf("device-tokens") -> { customer.deviceTokens -= required(input, "token"); message("Device removed.") }
            method == "GET" && rest == listOf("support-cases") -> obj("cases" to supportCases.filter { it.first === customer }.map { it.second }.reversed())
            method == "POST" && rest == listOf("support-cases") -> { setStatus(201); createCase(customer, input) }
            method == "POST" && rest.size == 3 && rest[0] == "support-cases" && rest[2] == "reply" -> replyCase(customer, rest[1], input)
            else -> throw ApiFailure(404, "Not found.")
        }
    }

    // ── Locations and stores ──────────────────────────────────────────────

    private fun tenant(id: String) = tenants.firstOrNull { it["id"].asString == id } ?: throw ApiFailure(404, "That Garrerel location does not exist.")

    private fun location(tenant: JsonObject, distanceKm: Double?) = obj(
        "id" to tenant["id"], "slug" to tenant["slug"], "name" to tenant["name"],
        "serviceCenterName" to tenant["serviceCenterName"], "serviceCenterAddress" to tenant["serviceCenterAddress"],
        "supportPhone" to tenant["supportPhone"], "latitude" to tenant["latitude"], "longitude" to tenant["longitude"],
        "distanceKm" to distanceKm?.let { (it * 10).roundToLong() / 10.0 },
        "coverageAvailable" to distanceKm?.let { it <= data["coverageKm"].asDouble },
        "storefrontUrl" to "https://${tenant["slug"].asString}.garrerel.example/", "primaryColor" to tenant["primaryColor"], "accentColor" to tenant["accentColor"],
    )

    private fun tenantDto(tenant: JsonObject) = obj(
        "id" to tenant["id"], "slug" to tenant["slug"], "name" to tenant["name"], "supportPhone" to tenant["supportPhone"],
        "serviceCenterName" to tenant["serviceCenterName"], "serviceCenterAddress" to tenant["serviceCenterAddress"],
        "storefrontOpen" to tenant["storefrontOpen"], "storefrontClosedTitle" to tenant["storefrontClosedTitle"],
        "storefrontClosedMessage" to tenant["storefrontClosedMessage"], "errandEnabled" to tenant["errandEnabled"],
        "primaryColor" to tenant["primaryColor"], "accentColor" to tenant["accentColor"],
    )

    private fun nearest(input: JsonObject): JsonElement {
        val latitude = number(input, "latitude")
        val longitude = number(input, "longitude")
        val ranked = tenants.map { it to distanceKm(latitude, longitude, it["latitude"].asDouble, it["longitude"].asDouble) }.sortedBy { it.second }
        val inRange = ranked.firstOrNull { it.second <= data["coverageKm"].asDouble }
        return obj(
            "nearest" to inRange?.let { location(it.first, it.second) },
            "locations" to ranked.map { location(it.first, it.second) },
            "message" to if (inRange == null) "No Garrerel location serves your position yet. Choose the location nearest you below." else null,
        )
    }

    private fun storefront(tenant: JsonObject, search: String?): JsonElement {
        val q = search?.trim().orEmpty()
        val merchants = tenant["merchants"].asJsonArray.map { it.asJsonObject }
            .filter { q.isEmpty() || it["name"].asString.contains(q, true) || it["category"].asString.contains(q, true) }
            .sortedByDescending { it["acceptingOrders"].asBoolean }
            .map { merchant ->
                obj(*listOf("id", "name", "category", "address", "imageUrl", "bannerUrl", "preparationMinutes", "minimumOrderCentavos", "deliveryRadiusKm", "acceptingOrders", "ratingAverage", "ratingCount", "popular")
                    .map { it to (merchant[it] ?: JsonNull.INSTANCE) }.toTypedArray(), "itemsCount" to items(merchant).size)
            }
        return obj("storefront" to obj("tenant" to tenantDto(tenant), "merchants" to merchants))
    }

    private fun merchant(tenant: JsonObject, id: String) = tenant["merchants"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
        ?: throw ApiFailure(404, "That store is not available at this location.")

    /** The merchant with its menu, every field the app reads filled in (the data file leaves defaults out). */
    private fun merchantDetail(m: JsonObject) = obj(
        *listOf("id", "name", "category", "address", "phone", "imageUrl", "bannerUrl", "preparationMinutes", "minimumOrderCentavos", "deliveryRadiusKm",
            "acceptingOrders", "latitude", "longitude", "opensAt", "closesAt", "ratingAverage", "ratingCount", "popular").map { it to m[it] }.toTypedArray(),
        "itemsCount" to items(m).size,
        "categories" to m["categories"].asJsonArray.map { it.asJsonObject }.map { category ->
            obj("id" to category["id"], "name" to category["name"], "items" to category["items"].asJsonArray.map { it.asJsonObject }.map { item ->
                obj("id" to item["id"], "name" to item["name"], "description" to item["description"], "imageUrl" to item["imageUrl"],
                    "available" to (item["available"]?.asBoolean ?: true), "startingPriceCentavos" to item["startingPriceCentavos"],
                    "roundingMode" to item["roundingMode"], "basePriceBasisUnits" to item["basePriceBasisUnits"],
                    "optionGroups" to groups(item).map { group ->
                        obj("id" to group["id"], "name" to group["name"], "kind" to (group["kind"]?.asString ?: "addon"),
                            "minimumChoices" to (group["minimumChoices"]?.asInt ?: 0), "maximumChoices" to (group["maximumChoices"]?.asInt ?: 1),
                            "options" to options(group).map { option ->
                                obj("id" to option["id"], "name" to option["name"], "priceCentavos" to (option["priceCentavos"]?.asLong ?: 0), "priceBasisUnits" to option["priceBasisUnits"])
                            })
                    })
            })
        },
    )

    private fun items(merchant: JsonObject) = merchant["categories"].asJsonArray.flatMap { it.asJsonObject["items"].asJsonArray.map { item -> item.asJsonObject } }

    // ── Accounts ──────────────────────────────────────────────────────────

    private fun login(input: JsonObject): JsonElement {
        val tenant = tenant(required(input, "tenantId"))
        val identifier = required(input, "identifier").trim()
        val customer = customers.firstOrNull { it.tenantId == tenant["id"].asString && (it.email.equals(identifier, true) || it.phone == identifier) }
        if (customer == null || customer.password != required(input, "password")) throw ApiFailure(422, "These credentials do not match our records.", "identifier")
        return session(customer, tenant)
    }

    private fun register(input: JsonObject): JsonElement {
        val tenant = tenant(required(input, "tenantId"))
        val name = required(input, "name").trim()
        val phone = required(input, "phone").trim()
        val email = input["email"]?.takeUnless { it.isJsonNull }?.asString?.trim()?.ifEmpty { null }
        val password = required(input, "password")
        val sameTenant = customers.filter { it.tenantId == tenant["id"].asString }
        if (name.length < 2) throw ApiFailure(422, "Enter your full name.", "name")
        if (sameTenant.any { it.phone == phone }) throw ApiFailure(422, "This mobile number is already registered.", "phone")
        if (email != null && sameTenant.any { it.email.equals(email, true) }) throw ApiFailure(422, "This email is already registered.", "email")
        if (password.length < 8) throw ApiFailure(422, "The password must be at least 8 characters.", "password")
        if (password != required(input, "passwordConfirmation")) throw ApiFailure(422, "The password confirmation does not match.", "password")
        val customer = Customer("cus-${++sequence}", tenant["id"].asString, name, phone, email, password)
        customers += customer
        return session(customer, tenant)
    }

    private fun session(customer: Customer, tenant: JsonObject): JsonElement {
        val token = UUID.randomUUID().toString()
        tokens[token] = customer
        return obj("tokenType" to "Bearer", "accessToken" to token, "expiresAt" to now(30L * 24 * 3600), "customer" to customerDto(customer), "tenant" to tenantDto(tenant))
    }

    private fun customerDto(customer: Customer) = obj("id" to customer.id, "name" to customer.name, "email" to customer.email, "phone" to customer.phone)

    private fun workspace(customer: Customer, tenant: JsonObject): JsonElement {
        val mine = orders.filter { it.customer === customer }
        val active = mine.count { !terminal(it) }
        return obj(
            "customer" to customerDto(customer),
            "tenant" to tenantDto(tenant),
            "summary" to obj("activeOrders" to active, "completedOrders" to mine.size - active, "totalOrders" to mine.size, "unreadAlerts" to customer.alerts.count { !it["isRead"].asBoolean }),
            "addresses" to customer.addresses,
            "coupons" to tenant["coupons"].asJsonArray.map { it.asJsonObject }.map { obj("id" to it["id"], "code" to it["code"], "label" to it["label"], "minimumOrderCentavos" to it["minimumOrderCentavos"], "expiresAt" to it["expiresAt"]) },
        )
    }

    private fun profile(customer: Customer, input: JsonObject): JsonElement {
        val name = required(input, "name").trim()
        val phone = required(input, "phone").trim()
        if (name.length < 2) throw ApiFailure(422, "Enter your full name.", "name")
        if (phone.length < 7) throw ApiFailure(422, "Enter a valid mobile number.", "phone")
        if (customers.any { it !== customer && it.tenantId == customer.tenantId && it.phone == phone }) throw ApiFailure(422, "This mobile number is already registered.", "phone")
        customer.name = name
        customer.phone = phone
        return obj("message" to "Your profile was updated.", "customer" to customerDto(customer))
    }

    private fun password(customer: Customer, input: JsonObject): JsonElement {
        if (required(input, "currentPassword") != customer.password) throw ApiFailure(422, "The current password is incorrect.", "currentPassword")
        val password = required(input, "password")
        if (password.length < 8) throw ApiFailure(422, "The password must be at least 8 characters.", "password")
        if (password != required(input, "passwordConfirmation")) throw ApiFailure(422, "The password confirmation does not match.", "password")
        customer.password = password
        return message("Your password was changed.")
    }

    private fun deleteAccount(customer: Customer, input: JsonObject): JsonElement {
        if (required(input, "currentPassword") != customer.password) throw ApiFailure(422, "The current password is incorrect.", "currentPassword")
        customers.remove(customer)
        tokens.values.removeAll { it === customer }
        return message("Your account was deleted.")
    }

    // ── Addresses ─────────────────────────────────────────────────────────

    private fun saveAddress(customer: Customer, id: Long?, input: JsonObject): JsonElement {
        val label = required(input, "label").trim()
        val address = required(input, "address").trim()
        val latitude = number(input, "lat")
        val longitude = number(input, "lng")
        if (label.isEmpty()) throw ApiFailure(422, "Give this place a label.", "label")
        if (address.length < 5) throw ApiFailure(422, "Write the delivery address (at least 5 characters).", "address")
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) throw ApiFailure(422, "Pin the delivery point on the map.", "lat")
        val existing = id?.let { wanted -> customer.addresses.firstOrNull { it["id"].asLong == wanted } ?: throw ApiFailure(404, "That address was not found.") }
        val isDefault = input["isDefault"]?.asBoolean == true || customer.addresses.isEmpty() || existing?.get("isDefault")?.asBoolean == true
        if (isDefault) customer.addresses.forEach { it.addProperty("isDefault", false) }
        val saved = obj("id" to (existing?.get("id")?.asLong ?: (++sequence).toLong()), "label" to label, "address" to address, "latitude" to latitude, "longitude" to longitude,
            "instructions" to input["instructions"]?.takeUnless { it.isJsonNull }?.asString, "isDefault" to isDefault)
        if (existing != null) customer.addresses[customer.addresses.indexOf(existing)] = saved else customer.addresses += saved
        return obj("message" to "$label was saved.", "address" to saved, "addresses" to customer.addresses)
    }

    private fun deleteAddress(customer: Customer, id: Long): JsonElement {
        val address = customer.addresses.firstOrNull { it["id"].asLong == id } ?: throw ApiFailure(404, "That address was not found.")
        customer.addresses.remove(address)
        if (address["isDefault"].asBoolean) customer.addresses.firstOrNull()?.addProperty("isDefault", true)
        return obj("message" to "${address["label"].asString} was removed.", "address" to null, "addresses" to customer.addresses)
    }

    // ── Quotes and orders ─────────────────────────────────────────────────

    private class Priced(val merchant: JsonObject, val lines: List<JsonObject>, val itemsTotal: Long, val distanceKm: Double, val deliveryFee: Long, val discount: Long)

    private fun quote(customer: Customer, tenant: JsonObject, input: JsonObject): Pair<JsonElement, Priced> {
        if (!tenant["storefrontOpen"].asBoolean) throw ApiFailure(422, tenant["storefrontClosedTitle"]?.asString ?: "Stores are closed right now.")
        val lines = input["lines"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        if (lines.isEmpty()) throw ApiFailure(422, "Your cart is empty.", "lines")
        val merchants = tenant["merchants"].asJsonArray.map { it.asJsonObject }
        val merchant = merchants.firstOrNull { m -> items(m).any { it["id"].asString == lines.first()["itemId"].asString } }
            ?: throw ApiFailure(422, "An item in your cart is no longer on the menu.", "lines")
        if (!merchant["acceptingOrders"].asBoolean) throw ApiFailure(422, "This store is not accepting orders right now.")
        val priced = lines.map { line ->
            val item = items(merchant).firstOrNull { it["id"].asString == line["itemId"].asString }
                ?: throw ApiFailure(422, "Your cart has items from more than one store.", "lines")
            val quantity = line["quantity"].asInt
            if (quantity !in 1..20) throw ApiFailure(422, "Quantity must be between 1 and 20.", "lines")
            if (item["available"]?.asBoolean == false) throw ApiFailure(422, "${item["name"].asString} is sold out.", "lines")
            val optionIds = line["optionIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
            val unit = unitPrice(item, optionIds.toSet())
            val names = groups(item).flatMap { options(it) }.filter { it["id"].asInt in optionIds }.map { it["name"].asString }
            obj("id" to (++sequence).toLong(), "name" to item["name"], "quantity" to quantity, "priceCentavos" to unit, "options" to names, "notes" to null, "lineTotalCentavos" to unit * quantity)
        }
        val itemsTotal = priced.sumOf { it["lineTotalCentavos"].asLong }
        if (itemsTotal < merchant["minimumOrderCentavos"].asLong) throw ApiFailure(422, "This store's minimum order is ${peso(merchant["minimumOrderCentavos"].asLong)}.")
        val distance = distanceKm(merchant["latitude"].asDouble, merchant["longitude"].asDouble, number(input, "latitude"), number(input, "longitude"))
        if (distance > merchant["deliveryRadiusKm"].asDouble) throw ApiFailure(422, "This address is outside the store's delivery area.")
        val discount = discount(tenant, input["couponCode"]?.takeUnless { it.isJsonNull }?.asString, itemsTotal)
        val result = Priced(merchant, priced, itemsTotal, distance, deliveryFee(distance), discount)
        val quoteDto = obj("distanceKm" to round1(distance), "itemsTotalCentavos" to itemsTotal, "deliveryFeeCentavos" to result.deliveryFee,
            "discountCentavos" to discount, "customerTotalCentavos" to itemsTotal + result.deliveryFee - discount)
        return obj("quote" to quoteDto, "merchant" to obj("id" to merchant["id"], "name" to merchant["name"])) to result
    }

    private fun groups(item: JsonObject) = item["optionGroups"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
    private fun options(group: JsonObject) = group["options"].asJsonArray.map { it.asJsonObject }

    /** Same rules as the menu: each group's minimum and maximum, a variant's price, add-ons on top, unit_up_peso rounding. */
    private fun unitPrice(item: JsonObject, selected: Set<Int>): Long {
        val all = groups(item).flatMap { options(it) }
        if (selected.any { id -> all.none { it["id"].asInt == id } }) throw ApiFailure(422, "One selected option is no longer available.", "lines")
        groups(item).forEach { group ->
            val count = options(group).count { it["id"].asInt in selected }
            val min = group["minimumChoices"]?.asInt ?: 0
            val max = group["maximumChoices"]?.asInt ?: 1
            if (count !in min..max) throw ApiFailure(422, "Choose $min–$max option(s) for ${group["name"].asString}.", "lines")
        }
        val variant = groups(item).firstOrNull { it["kind"]?.asString == "variant" }?.let { g -> options(g).firstOrNull { it["id"].asInt in selected } }
        val addons = groups(item).filter { it["kind"]?.asString != "variant" }.flatMap { options(it) }.filter { it["id"].asInt in selected }
        if (item["roundingMode"]?.asString == "unit_up_peso" && item["basePriceBasisUnits"] != null) {
            val units = (variant?.get("priceBasisUnits") ?: item["basePriceBasisUnits"]).asLong + addons.sumOf { it["priceBasisUnits"].asLong }
            val centavos = (units + 5_000) / 10_000
            return ((centavos + 99) / 100) * 100
        }
        return (variant?.get("priceCentavos")?.asLong ?: item["startingPriceCentavos"].asLong) + addons.sumOf { it["priceCentavos"]?.asLong ?: 0 }
    }

    private fun discount(tenant: JsonObject, code: String?, itemsTotal: Long): Long {
        val wanted = code?.trim()?.uppercase()?.ifEmpty { null } ?: return 0
        val coupon = tenant["coupons"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["code"].asString == wanted }
            ?: throw ApiFailure(422, "The coupon $wanted is not valid at this location.", "couponCode")
        val minimum = coupon["minimumOrderCentavos"].asLong
        if (itemsTotal < minimum) throw ApiFailure(422, "Add ${peso(minimum - itemsTotal)} more to use $wanted.", "couponCode")
        val amount = coupon["amount"].asLong
        return if (coupon["kind"].asString == "percent") itemsTotal * amount / 100 else minOf(amount, itemsTotal)
    }

    private fun deliveryFee(distanceKm: Double): Long = 4_900L + 1_000L * maxOf(0, ceil(distanceKm - 2.0).toInt())

    private fun placeOrder(customer: Customer, tenant: JsonObject, input: JsonObject, setStatus: (Int) -> Unit): JsonElement {
        val requestId = required(input, "checkoutRequestId")
        orders.firstOrNull { it.customer === customer && it.requestId == requestId }?.let { return obj("message" to "Order ${it.json["reference"].asString} was already placed.", "order" to it.json) }
        val address = required(input, "deliveryAddress").trim()
        if (address.length < 5) throw ApiFailure(422, "Write the delivery address.", "deliveryAddress")
        val priced = quote(customer, tenant, input).second
        val merchant = priced.merchant
        val order = newOrder(customer, requestId, "food", obj("id" to merchant["id"], "name" to merchant["name"]),
            delivery(merchant["address"].asString, merchant["latitude"].asDouble, merchant["longitude"].asDouble, null),
            delivery(address, number(input, "latitude"), number(input, "longitude"), input["deliveryInstructions"]?.takeUnless { it.isJsonNull }?.asString),
            priced.distanceKm, input["paymentMethod"]?.asString ?: "cash", priced.lines,
            obj("itemsCentavos" to priced.itemsTotal, "deliveryFeeCentavos" to priced.deliveryFee, "errandFeeCentavos" to 0, "discountCentavos" to priced.discount,
                "totalCentavos" to priced.itemsTotal + priced.deliveryFee - priced.discount, "serviceFeeCentavos" to 0, "platformFeeCentavos" to 0, "paidCentavos" to 0))
        setStatus(201)
        return obj("message" to "Order ${order.json["reference"].asString} was placed.", "order" to order.json)
    }

    private fun errandQuote(tenant: JsonObject, input: JsonObject): JsonObject {
        if (!tenant["errandEnabled"].asBoolean) throw ApiFailure(422, "Garrerel errands are unavailable at this location right now.")
        val budget = number(input, "itemBudget")
        if (budget <= 0) throw ApiFailure(422, "Enter the item budget.", "itemBudget")
        val distance = distanceKm(number(input, "pickupLatitude"), number(input, "pickupLongitude"), number(input, "deliveryLatitude"), number(input, "deliveryLongitude"))
        if (distance > data["coverageKm"].asDouble) throw ApiFailure(422, "The pickup place is too far from the delivery place.")
        val budgetCentavos = (budget * 100).roundToLong()
        val errandFee = 4_000L + budgetCentavos * 5 / 100
        val deliveryFee = deliveryFee(distance)
        return obj("itemBudgetCentavos" to budgetCentavos, "errandFeeCentavos" to errandFee, "distanceKm" to round1(distance),
            "deliveryFeeCentavos" to deliveryFee, "customerTotalCentavos" to budgetCentavos + errandFee + deliveryFee)
    }

    private fun placeErrand(customer: Customer, tenant: JsonObject, input: JsonObject, setStatus: (Int) -> Unit): JsonElement {
        val requestId = required(input, "checkoutRequestId")
        orders.firstOrNull { it.customer === customer && it.requestId == requestId }?.let { return obj("message" to "Errand ${it.json["reference"].asString} was already placed.", "order" to it.json) }
        val itemsRequested = required(input, "itemsRequested").lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (itemsRequested.isEmpty()) throw ApiFailure(422, "Write your shopping list.", "itemsRequested")
        val quote = errandQuote(tenant, input)
        val lines = itemsRequested.map { obj("id" to (++sequence).toLong(), "name" to it, "quantity" to 1, "priceCentavos" to 0, "options" to emptyList<String>(), "notes" to null, "lineTotalCentavos" to 0) }
        val order = newOrder(customer, requestId, "errand", null,
            delivery(required(input, "pickupAddress"), number(input, "pickupLatitude"), number(input, "pickupLongitude"), null),
            delivery(required(input, "deliveryAddress"), number(input, "deliveryLatitude"), number(input, "deliveryLongitude"), input["deliveryInstructions"]?.takeUnless { it.isJsonNull }?.asString),
            quote["distanceKm"].asDouble, input["paymentMethod"]?.asString ?: "cash", lines,
            obj("itemsCentavos" to quote["itemBudgetCentavos"], "deliveryFeeCentavos" to quote["deliveryFeeCentavos"], "errandFeeCentavos" to quote["errandFeeCentavos"], "discountCentavos" to 0,
                "totalCentavos" to quote["customerTotalCentavos"], "serviceFeeCentavos" to 0, "platformFeeCentavos" to 0, "paidCentavos" to 0))
        setStatus(201)
        return obj("message" to "Errand ${order.json["reference"].asString} was placed.", "order" to order.json)
    }

    private fun delivery(address: String, latitude: Double, longitude: Double, instructions: String?) =
        obj("address" to address, "latitude" to latitude, "longitude" to longitude, "instructions" to instructions)

    private fun newOrder(customer: Customer, requestId: String, type: String, merchant: JsonObject?, pickup: JsonObject, delivery: JsonObject,
                         distance: Double, payment: String, lines: List<JsonObject>, amounts: JsonObject): Order {
        val number = ++sequence
        val json = obj("id" to "ord-$number", "reference" to "GR-$number", "type" to type, "status" to "pending", "statusLabel" to statuses[0].second,
            "merchant" to merchant, "rider" to null, "pickup" to pickup, "delivery" to delivery, "distanceKm" to round1(distance), "paymentMethod" to payment,
            "amounts" to amounts, "items" to lines, "canCancel" to true, "canRate" to false, "rating" to null, "canRateMerchant" to false, "merchantRating" to null,
            "arriving" to false, "createdAt" to now(0), "completedAt" to null, "history" to JsonArray())
        val order = Order(json, customer, requestId, System.currentTimeMillis())
        json["history"].asJsonArray.add(obj("status" to "pending", "label" to statuses[0].second, "note" to null, "createdAt" to now(0), "actorRole" to "customer"))
        orders += order
        alert(customer, if (type == "errand") "errand_placed" else "order_placed", "${json["reference"].asString} placed", "We sent your order to the store.", json["id"].asString)
        advanceOrders(customer)
        return order
    }

    /** Moves the customer's open orders along their statuses as time passes, with an alert for each change. */
    private fun advanceOrders(customer: Customer) {
        val now = System.currentTimeMillis()
        orders.filter { it.customer === customer && !it.cancelled }.forEach { order ->
            val target = if (statusStepMillis <= 0) statuses.lastIndex else minOf(statuses.lastIndex, ((now - order.createdAt) / statusStepMillis).toInt())
            while (order.statusIndex < target) {
                order.statusIndex++
                val (status, label) = statuses[order.statusIndex]
                val json = order.json
                json.addProperty("status", status)
                json.addProperty("statusLabel", label)
                json.addProperty("canCancel", order.statusIndex <= 1)
                json["history"].asJsonArray.add(obj("status" to status, "label" to label, "note" to null, "createdAt" to now(0), "actorRole" to if (order.statusIndex == 1) "merchant" else "rider"))
                if (status == "rider_assigned") json.add("rider", obj("name" to "Jun Dela Cruz", "phone" to "+63 900 555 6666", "photoUrl" to null,
                    "latitude" to json["pickup"].asJsonObject["latitude"], "longitude" to json["pickup"].asJsonObject["longitude"], "locationUpdatedAt" to now(0), "ratingAverage" to 4.8, "plateNumber" to "NAB 1234"))
                if (status == "delivered") {
                    json.addProperty("completedAt", now(0))
                    json.addProperty("canRate", json["rating"].isJsonNull)
                    json.addProperty("canRateMerchant", !json["merchant"].isJsonNull && json["merchantRating"].isJsonNull)
                }
                alert(customer, if (status == "rider_assigned") "rider_assigned" else "order_status", "${json["reference"].asString}: $label", "Your order is now: $label.", json["id"].asString)
            }
        }
    }

    private fun terminal(order: Order) = order.cancelled || order.statusIndex == statuses.lastIndex

    private fun listOrders(customer: Customer, query: Map<String, String>): JsonElement {
        val wanted = query["status"]
        val mine = orders.filter { it.customer === customer && (wanted == null || it.json["status"].asString == wanted) }.reversed()
        val perPage = 20
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val lastPage = maxOf(1, (mine.size + perPage - 1) / perPage)
        return obj("data" to mine.drop((page - 1) * perPage).take(perPage).map { it.json }, "meta" to obj("currentPage" to page, "lastPage" to lastPage, "perPage" to perPage, "total" to mine.size))
    }

    private fun order(customer: Customer, id: String) = orders.firstOrNull { it.customer === customer && it.json["id"].asString == id } ?: throw ApiFailure(404, "That order was not found.")

    private fun cancel(customer: Customer, id: String, input: JsonObject): JsonElement {
        val order = order(customer, id)
        val reason = required(input, "reason").trim()
        if (reason.length < 5) throw ApiFailure(422, "Tell us why you are cancelling (at least 5 characters).", "reason")
        if (!order.json["canCancel"].asBoolean) throw ApiFailure(422, "This order can no longer be cancelled.")
        order.cancelled = true
        order.json.addProperty("status", "cancelled")
        order.json.addProperty("statusLabel", "Cancelled")
        order.json.addProperty("canCancel", false)
        order.json["history"].asJsonArray.add(obj("status" to "cancelled", "label" to "Cancelled", "note" to reason, "createdAt" to now(0), "actorRole" to "customer"))
        alert(customer, "order_cancelled", "${order.json["reference"].asString} cancelled", "Your order was cancelled.", id)
        return obj("order" to order.json, "message" to "Order cancelled.")
    }

    private fun rate(customer: Customer, tenant: JsonObject, id: String, input: JsonObject, merchant: Boolean): JsonElement {
        val order = order(customer, id)
        val rating = input["rating"]?.asInt ?: 0
        if (rating !in 1..5) throw ApiFailure(422, "Choose from 1 to 5 stars.", "rating")
        val flag = if (merchant) "canRateMerchant" else "canRate"
        if (!order.json[flag].asBoolean) throw ApiFailure(422, "This order cannot be rated.")
        val review = input["review"]?.takeUnless { it.isJsonNull }?.asString
        order.json.add(if (merchant) "merchantRating" else "rating", obj("rating" to rating, "review" to review))
        order.json.addProperty(flag, false)
        if (merchant) {
            val shop = merchant(tenant, order.json["merchant"].asJsonObject["id"].asString)
            val count = shop["ratingCount"].asInt
            val average = (shop["ratingAverage"].asDouble * count + rating) / (count + 1)
            shop.addProperty("ratingCount", count + 1)
            shop.addProperty("ratingAverage", (average * 100).roundToLong() / 100.0)
        }
        return obj("order" to order.json, "message" to "Thank you for your rating.")
    }

    private fun alert(customer: Customer, type: String, title: String, message: String, orderId: String?) {
        customer.alerts += obj("id" to "al-${++sequence}", "type" to type, "title" to title, "message" to message, "orderId" to orderId,
            "createdAt" to now(0), "isRead" to false, "action" to null, "imageUrl" to null)
    }

    // ── Geocoding and support ─────────────────────────────────────────────

    private fun geocode(query: String): JsonElement {
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (query.trim().length < 3) throw ApiFailure(422, "Enter at least 3 characters.", "q")
        val matches = data["places"].asJsonArray.map { it.asJsonObject }.filter { place -> words.all { place["label"].asString.lowercase().contains(it) } }
        return obj("results" to matches)
    }

    private fun createCase(customer: Customer, input: JsonObject): JsonElement {
        val order = order(customer, required(input, "orderId"))
        val description = required(input, "description").trim()
        if (description.length < 10) throw ApiFailure(422, "Describe the problem in at least 10 characters.", "description")
        val number = ++sequence
        val case = obj("id" to "sc-$number", "reference" to "SC-$number", "orderReference" to order.json["reference"], "status" to "open",
            "category" to required(input, "category"), "desiredResolution" to required(input, "desiredResolution"), "description" to description,
            "events" to listOf(event("created", description, customer)), "resolutionNote" to null, "resolutionAmountCentavos" to 0, "couponCode" to null, "canReply" to true)
        supportCases += customer to case
        return obj("message" to "Support case SC-$number was opened.", "supportCase" to case)
    }

    private fun replyCase(customer: Customer, id: String, input: JsonObject): JsonElement {
        val case = supportCases.firstOrNull { it.first === customer && it.second["id"].asString == id }?.second ?: throw ApiFailure(404, "That support case was not found.")
        if (!case["canReply"].asBoolean) throw ApiFailure(422, "This case is closed.")
        val message = required(input, "message").trim()
        if (message.length < 3) throw ApiFailure(422, "Write a reply of at least 3 characters.", "message")
        case["events"].asJsonArray.add(event("reply", message, customer))
        return obj("message" to "Your reply was sent.", "supportCase" to case)
    }

    private fun event(type: String, message: String, customer: Customer) =
        obj("id" to (++sequence).toLong(), "type" to type, "message" to message, "actorName" to customer.name, "actorRole" to "customer", "createdAt" to now(0))

    // ── Update feed ───────────────────────────────────────────────────────

    private fun updatePolicy(exchange: HttpExchange): JsonElement {
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${http?.address?.port}"
        return obj("app" to "customer", "available" to true, "checks_enabled" to true, "latest_version_code" to latestVersionCode,
            "minimum_version_code" to minimumVersionCode, "latest_version_name" to latestVersionName, "notes" to updateNotes,
            "download_url" to "https://$host/downloads/garrerel-customer-$latestVersionName.apk")
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (key, value) -> add(key, value as? JsonElement ?: gson.toJsonTree(value)) }
    }

    private fun message(text: String) = obj("message" to text)

    private fun required(input: JsonObject, key: String): String =
        input[key]?.takeUnless { it.isJsonNull }?.asString ?: throw ApiFailure(422, "The $key field is required.", key)

    private fun number(input: JsonObject, key: String): Double =
        input[key]?.takeUnless { it.isJsonNull }?.asDouble ?: throw ApiFailure(422, "The $key field is required.", key)

    private fun now(plusSeconds: Long) = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(plusSeconds).withNano(0).toString()

    private fun round1(value: Double) = (value * 10).roundToLong() / 10.0

    private fun peso(centavos: Long) = "₱" + "%,.2f".format(java.util.Locale.US, centavos / 100.0)

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}

/** Runs the stand-in on its own: --port N (default 8080), --latest-code N, --minimum-code N, --step-seconds N. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val server = StandInServer(File(options["data"] ?: "stubs/server/data.json"))
    options["latest-code"]?.let { server.latestVersionCode = it.toInt() }
    options["minimum-code"]?.let { server.minimumVersionCode = it.toInt() }
    options["step-seconds"]?.let { server.statusStepMillis = it.toLong() * 1000 }
    val port = server.start(options["port"]?.toInt() ?: 8080)
    println("Stand-in API on http://127.0.0.1:$port/api/v1/ (Ctrl+C stops it)")
    Thread.currentThread().join()
}
