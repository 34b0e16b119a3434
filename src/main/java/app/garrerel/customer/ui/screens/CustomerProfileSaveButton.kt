/*
 * Renders a full-width Save button as a lazy-list item. It reads two caller-owned text states and
 * passes their trimmed values to the caller's save callback.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Save-profile button; enabled only when both name and phone are filled in, and saves them trimmed. */
internal class CustomerProfileSaveButton(
    private val onSave: (name: String, phone: String) -> Unit,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
) {
    @Composable
    
    fun LazyItemScope.Content() {
                // isNotBlank rejects whitespace-only input, so "  " keeps the button disabled.
                // Because the states are read during composition, each edit re-evaluates enabled,
                // and " Ann " is sent as "Ann".
                Button(
                    onClick = { onSave(name.value.trim(), phone.value.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = name.value.isNotBlank() && phone.value.isNotBlank(),
                ) { Text("Save") }
            
    }
}
