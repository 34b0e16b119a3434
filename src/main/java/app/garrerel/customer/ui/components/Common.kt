/*
 * Shared pieces for the customer screens: a peso formatter, a rounded white card, menu groups and
 * rows, a loading overlay, a message banner, star displays and rating dialogs. money groups
 * thousands under Locale.US, e.g. 123456789 centavos gives ₱1,234,567.89. The rating summary takes
 * its wording from merchantRatingValue and merchantRatingCountText. The rider and merchant dialogs
 * differ only in title and both forward to one private dialog. That dialog keeps the chosen stars
 * and review in its own remembered state and reports them through onSubmit.
 */
package app.garrerel.customer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrerel.customer.ui.merchantRatingChoice
import app.garrerel.customer.ui.merchantRatingCountText
import app.garrerel.customer.ui.merchantRatingValue
import app.garrerel.customer.ui.theme.GarrerelCoral
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import java.util.Locale

/** Whole centavos as pesos, e.g. 12550 gives ₱125.50. */
fun money(centavos: Long): String = "₱" + "%,.2f".format(Locale.US, centavos / 100.0)

/**
 * A labelled value with an optional icon, kept as plain data.
 */
data class MerchantInfoFact(val label: String, val value: String, val icon: ImageVector? = null)

/**
 * Content runs in a ColumnScope, so callers can use weight and alignment inside the card, with
 * children spaced 10dp apart.
 */
@Composable
fun GarrerelCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // fillMaxWidth fills the card's own width, which the caller's modifier decides.
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * The title sits above and outside the card; the rows passed in go inside it.
 */
@Composable
fun MenuGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.onSurfaceVariant)
        GarrerelCard(Modifier.fillMaxWidth(), content = content)
    }
}

@Composable
fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the tap area too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = GarrerelGreen)
        // Weight 1 pushes the trailing arrow to the row's end whatever the text length.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

@Composable
fun LoadingOverlay(visible: Boolean) {
    // Composes nothing while hidden; when shown, the dimmed box fills its parent with a centred
    // spinner.
    if (!visible) return
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = GarrerelGreen)
    }
}

@Composable
fun MessageBanner(text: String, isError: Boolean, onDismiss: () -> Unit) {
    // Background and text colour both switch on isError.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (isError) Color(0xFFFFE4E1) else Color(0xFFE1F3E7),
    ) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = if (isError) Color(0xFF9B241B) else GarrerelGreen, fontWeight = FontWeight.SemiBold)
            // Only calls onDismiss; the banner stays until the caller stops composing it.
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Dismiss") }
        }
    }
}

@Composable
fun StarRatingDisplay(rating: Int, review: String? = null) {
    Column {
        // Stars up to rating are filled: 3 fills the first three and outlines two. Below 1 shows
        // five outlines, and above 5 shows five filled.
        Row {
            (1..5).forEach { star ->
                Icon(if (star <= rating) Icons.Filled.Star else Icons.Filled.StarBorder, null, tint = GarrerelOrange, modifier = Modifier.size(18.dp))
            }
        }
        review?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
fun MerchantRatingSummary(average: Double, count: Int, popular: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both helpers receive the average and the count together, so they decide how an unrated
        // merchant reads.
        Text("★ ${merchantRatingValue(average, count)}", color = Color(0xFF8C5D00), fontWeight = FontWeight.Bold)
        Text(merchantRatingCountText(average, count), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The badge follows the count text on the same line.
        if (popular) PopularMerchantBadge()
    }
}

@Composable
fun PopularMerchantBadge(modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = GarrerelOrange) {
        Text("Popular", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Title becomes "Rate " plus the name; everything else passes through unchanged.
 */
@Composable
fun RiderRatingDialog(riderName: String, busy: Boolean, error: String?, onDismiss: () -> Unit, onSubmit: (Int, String) -> Unit) =
    RatingDialog("Rate $riderName", busy, error, onDismiss, onSubmit)

@Composable
fun MerchantRatingDialog(shopName: String, busy: Boolean, error: String?, onDismiss: () -> Unit, onSubmit: (Int, String) -> Unit) =
    RatingDialog("Rate $shopName", busy, error, onDismiss, onSubmit)

@Composable
private fun RatingDialog(title: String, busy: Boolean, error: String?, onDismiss: () -> Unit, onSubmit: (Int, String) -> Unit) {
    // Remembered without keys, so the stars and review survive recomposition and reset only when
    // the dialog leaves composition and returns.
    var rating by remember { mutableIntStateOf(0) }
    var review by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    (1..5).forEach { star ->
                        IconButton(onClick = { rating = star }) {
                            Icon(if (star <= rating) Icons.Filled.Star else Icons.Filled.StarBorder, "$star stars", tint = GarrerelOrange)
                        }
                    }
                }
                // Also called with 0 before any star is picked, so the helper gives the prompt
                // text too.
                Text(merchantRatingChoice(rating))
                OutlinedTextField(review, { review = it }, label = { Text("Review (optional)") }, modifier = Modifier.fillMaxWidth())
                // The caller's error shows under the review and does not clear the fields.
                error?.let { Text(it, color = GarrerelCoral) }
            }
        },
        confirmButton = { Button(onClick = { onSubmit(rating, review) }, enabled = rating in 1..5 && !busy) { Text("Submit rating") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Close") } },
    )
}
