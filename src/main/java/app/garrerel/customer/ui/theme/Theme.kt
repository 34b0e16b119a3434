/*
 * Defines the app's named colours, two shared icons and a theme wrapper. The wrapper passes some
 * of those colours into a light Material 3 colour scheme for all the content inside it.
 */
package app.garrerel.customer.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Screens use these colours directly as well as through the scheme below, as OptionGroupSection
 * does for prices and labels.
 */
val GarrerelGreen = Color(0xFF1E7A4C)
val GarrerelGreenDark = Color(0xFF0F4D2F)
val GarrerelOrange = Color(0xFFE8661C)
val GarrerelCoral = Color(0xFFD9472B)
val GarrerelCream = Color(0xFFFFF8EF)
val GarrerelWhite = Color.White
val GarrerelInk = Color(0xFF1B1F1D)
val GarrerelMuted = Color(0xFF646B68)
/**
 * These three are not passed into the colour scheme below.
 */
val Slate800 = Color(0xFF1E293B)
val TextMain = Color(0xFF111827)
val TextMuted = Color(0xFF64748B)

/**
 * Aliases for Material icons, so screens share one choice of cart and back icon.
 */
object GarrerelIcon {
    val Cart = Icons.Filled.ShoppingCart
    val Back = Icons.AutoMirrored.Filled.ArrowBack
}

@Composable
fun GarrerelTheme(content: @Composable () -> Unit) {
    // Always a light scheme. Roles not set here, such as tertiary, keep lightColorScheme's
    // defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = GarrerelGreen,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDDF1E5),
            onPrimaryContainer = GarrerelGreenDark,
            secondary = GarrerelOrange,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFFFE6D6),
            background = GarrerelCream,
            onBackground = GarrerelInk,
            surface = Color.White,
            onSurface = GarrerelInk,
            onSurfaceVariant = GarrerelMuted,
            error = GarrerelCoral,
        ),
        content = content,
    )
}
