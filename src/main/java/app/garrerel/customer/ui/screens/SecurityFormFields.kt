/*
 * Draws three masked single-line password inputs in a column, and each one writes every keystroke
 * back into a state object the caller owns. Other composables given the same state instances, such
 * as a save button, see each edit at once. The confirmation field also reads the new-password
 * state, so it can flag a mismatch as the user types.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** Password form inputs shown inside the change-password card. */
internal class SecurityFormFields(
    private val current: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) {
    /**
     * The ColumnScope receiver means callers must invoke this inside a column's content block,
     * with the fields object brought into scope via with(...).
     */
    @Composable

    fun ColumnScope.Content() {
                // PasswordVisualTransformation only masks what is displayed, and current.value
                // still holds the plain characters.
                OutlinedTextField(
                    value = current.value,
                    onValueChange = { current.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Current password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The 8-character hint is only displayed text. The length rule itself is checked
                // where enabling the save button is decided.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New password") },
                    supportingText = { Text("Minimum 8 characters") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The error shows only when something is typed and differs: an empty confirmation
                // gives no error, while "abc" against "abcd" does. Because it reads
                // password.value, editing the new password re-checks it.
                OutlinedTextField(
                    value = confirmation.value,
                    onValueChange = { confirmation.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Confirm new password") },
                    isError = confirmation.value.isNotEmpty() && confirmation.value != password.value,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            
    }
}
