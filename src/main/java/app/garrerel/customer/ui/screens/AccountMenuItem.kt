/*
 * Builds the account section of a lazily composed list as one titled group of four rows. Each row
 * fires a callback supplied at construction, and the subtitles of two rows are read from the
 * CustomerUiState passed in.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.garrerel.customer.ui.components.MenuGroup
import app.garrerel.customer.ui.components.MenuRow
import app.garrerel.customer.ui.CustomerUiState

internal class AccountMenuItem(
    private val onEditProfile: () -> Unit,
    private val state: CustomerUiState,
    private val onAddresses: () -> Unit,
    private val onChangeLocation: () -> Unit,
    private val onPassword: () -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        MenuGroup(title = "My account") {
            MenuRow(Icons.Default.Person, "Personal information", "Name and mobile number", onEditProfile)
            // Dividers use the theme outline color at 55% opacity and go only between rows, so
            // four rows get three dividers and none follows the last.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
            // The count falls back to 0 when the workspace or its address list is null, so a
            // missing workspace reads "0 delivery addresses" instead of failing.
            MenuRow(
                Icons.Default.LocationOn,
                "Saved places",
                "${state.workspace?.addresses?.size ?: 0} delivery addresses",
                onAddresses,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
            // Shows the selected location's label, or a prompt to pick one when no location is
            // selected.
            MenuRow(
                Icons.Default.LocationOn,
                "Service location",
                state.selectedLocation?.locationLabel ?: "Choose your location",
                onChangeLocation,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
            MenuRow(Icons.Default.Lock, "Password & security", "Protect your account", onPassword)
        }
    }
}
