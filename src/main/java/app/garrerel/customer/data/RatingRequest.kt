package app.garrerel.customer.data

// ── Rating ────────────────────────────────────────────────────────────────────
data class RatingRequest(val rating: Int, val review: String? = null)
