/*
 * Wraps one private SharedPreferences file whose token and tenant id are always written and
 * removed together, so they stay paired.
 */
package app.garrerel.customer.data

import android.content.Context

/**
 * Keeps the session token and the tenant it belongs to in the app's private storage.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("garrerel_customer_session", Context.MODE_PRIVATE)

    /**
     * Null before any save and after clear().
     */
    fun token(): String? = preferences.getString(KEY_TOKEN, null)
    fun tenantId(): String? = preferences.getString(KEY_TENANT_ID, null)
    fun save(token: String, tenantId: String) {
        // apply() updates memory at once and writes to disk in the background, so a token() call
        // right after already sees the new value.
        preferences.edit().putString(KEY_TOKEN, token).putString(KEY_TENANT_ID, tenantId).apply()
    }
    fun clear() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_TENANT_ID).apply()
    }

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_TENANT_ID = "tenant_id"
    }
}
