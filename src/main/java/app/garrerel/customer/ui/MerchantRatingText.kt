/*
 * Builds rating labels. "New" covers no ratings, a non-finite average or one outside 1–5;
 * otherwise one decimal is shown, for example 4.26 with 1250 ratings gives "4.3" and "1,250
 * ratings".
 */
package app.garrerel.customer.ui

import java.text.NumberFormat
import java.util.Locale

internal fun merchantRatingValue(average: Double, count: Int): String =
    if (count <= 0 || !average.isFinite() || average !in 1.0..5.0) "New" else "%.1f".format(Locale.ENGLISH, average)

internal fun merchantRatingCountText(average: Double, count: Int): String =
    if (merchantRatingValue(average, count) == "New") "No ratings yet"
    else "${NumberFormat.getIntegerInstance(Locale.ENGLISH).format(count)} rating${if (count == 1) "" else "s"}"

/**
 * Labels for the star picker; any value outside 1–5, such as 0 before a tap, shows the prompt.
 */
internal fun merchantRatingChoice(value: Int): String = when (value) {
    1 -> "Poor"
    2 -> "Fair"
    3 -> "Good"
    4 -> "Very good"
    5 -> "Excellent"
    else -> "Tap a star to rate"
}
