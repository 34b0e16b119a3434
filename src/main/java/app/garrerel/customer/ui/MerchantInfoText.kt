/*
 * Formats a merchant's opening hours, preparation time and delivery radius for display. Each shows
 * "Not provided" when the value is missing, not positive or unparseable. Times accept H:mm or
 * HH:mm with optional seconds and fraction; equal open and close times read "24 hours", and
 * "09:00" with "17:30:00" gives "9:00AM–5:30PM".
 */
package app.garrerel.customer.ui

import java.math.BigDecimal
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun merchantHoursText(opensAt: String?, closesAt: String?): String {
    val opens = merchantTime(opensAt) ?: return "Not provided"
    val closes = merchantTime(closesAt) ?: return "Not provided"
    if (opens == closes) return "24 hours"
    return "${opens.format(merchantTimeDisplay)}\u2013${closes.format(merchantTimeDisplay)}"
}

internal fun merchantPreparationText(minutes: Int): String = if (minutes > 0) "$minutes min" else "Not provided"
/**
 * stripTrailingZeros shortens the number: 2.50 shows as "2.5 km" and 10.0 as "10 km"; NaN,
 * infinity and zero show "Not provided".
 */
internal fun merchantCoverageText(radiusKm: Double): String = if (radiusKm.isFinite() && radiusKm > 0.0) "${BigDecimal.valueOf(radiusKm).stripTrailingZeros().toPlainString()} km" else "Not provided"

private val merchantTimePattern = Regex("^(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.\\d{1,9})?)?$")
private val merchantTimeDisplay = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)
private fun merchantTime(value: String?): LocalTime? {
    val match = merchantTimePattern.matchEntire(value?.trim().orEmpty()) ?: return null
    // Out-of-range parts such as "25:00" make LocalTime.of throw, which becomes null; a missing
    // seconds group counts as 0.
    return runCatching { LocalTime.of(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toIntOrNull() ?: 0) }.getOrNull()
}
