/*
 * Renders a full-width Save button as a lazy-list item. It forwards the three password states,
 * untrimmed, to the caller's callback once they pass the presence, length and match checks.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Save-password button; enabled once the current password is given and the new one is confirmed. */
internal class SecuritySaveButton(
    private val onSave: (current: String, password: String, confirmation: String) -> Unit,
    private val current: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) {
    @Composable

    fun LazyItemScope.Content() {
                // For example, current "x" with new "secret12" (8 characters) and a matching
                // confirmation enables it, while "secret1" (7) or a mismatch disables it. Spaces
                // count toward length and matching.
                Button(
                    onClick = { onSave(current.value, password.value, confirmation.value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = current.value.isNotBlank() && password.value.length >= 8 && password.value == confirmation.value,
                ) { Text("Save") }
            
    }
}
