package app.garrerel.customer.notifications

object CustomerOrderAlertSelector {
    // Without a previously seen id nothing is reported as unseen.
    fun newestUnseen(alerts: List<CustomerOrderAlert>, lastSeenId: String?): CustomerOrderAlert? {
        val newest = alerts.firstOrNull() ?: return null
        // Only the first element is checked, so the list must be newest first.
        return newest.takeIf { lastSeenId != null && it.id != lastSeenId }
    }
}
