/*
 * Renders a sign-in or registration form, chosen by an auth mode, inside one padded column. Every
 * field reads from and writes to MutableState objects owned by the caller, so typed text survives
 * recomposition and the caller decides when to reset it. The password and its visibility flag are
 * shared by both modes. Anything typed as a password at login is still there after switching to
 * registration. Buttons clear focus and then hand the raw field values to the caller's login or
 * register callbacks, and the two mode-switch callbacks let the caller change the mode.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.garrerel.customer.ui.CustomerAuthMode

private class CustomerAuthContent(
    private val mode: CustomerAuthMode,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
    private val showPassword: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val onLogin: (String, String) -> Unit,
    private val onShowRegistration: () -> Unit,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val showConfirmation: MutableState<Boolean>,
    private val onRegister: (String, String, String, String, String) -> Unit,
    private val onShowLogin: () -> Unit,
    private val accepted: MutableState<Boolean>,
    private val onPrivacy: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Items are stacked with 12dp gaps and left-aligned; the whole form gets 18dp of padding.
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Only LOGIN shows the sign-in form. Every other mode value falls through to the
            // registration branch.
            if (mode == CustomerAuthMode.LOGIN) {
                Text("Sign in to continue", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                Text("Use your registered mobile number or email.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // An email keyboard is requested, but any text is accepted. The identifier is
                // never checked as a phone number or an email here.
                OutlinedTextField(value = identifier.value, onValueChange = { identifier.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mobile number or email") }, leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next), shape = RoundedCornerShape(14.dp), singleLine = true)
                // Submitting from the keyboard only logs in once both fields are filled
                PasswordField(password.value, { password.value = it }, "Password", showPassword.value, { showPassword.value = !showPassword.value }, imeAction = ImeAction.Done, onDone = {
                    focusManager.clearFocus()
                    if (identifier.value.isNotBlank() && password.value.isNotBlank()) {
                        // Values are passed untrimmed. A surrounding space in the identifier
                        // reaches onLogin as typed.
                        onLogin(identifier.value, password.value)
                    }
                })
                // This is recomputed on every recomposition from the current state.
                // Whitespace-only input counts as blank, so "  " leaves the button disabled.
                val loginEnabled = identifier.value.isNotBlank() && password.value.isNotBlank()
                // Focus is cleared before the callback, so the on-screen keyboard is dismissed
                // even if the caller navigates away.
                Button(onClick = {
                    focusManager.clearFocus()
                    onLogin(identifier.value, password.value)
                }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = loginEnabled, shape = RoundedCornerShape(15.dp)) { Text("Log in", fontWeight = FontWeight.Black) }
                // Switching modes clears no state. The caller's callback decides what happens to
                // the entered values.
                OutlinedButton(onClick = onShowRegistration, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(15.dp)) { Text("Create account", fontWeight = FontWeight.Black) }
            } else {
                // Registration mode reuses the login screen's password state, so the first
                // password field may already be filled.
                Text("Create your account", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                Text("Enter your delivery contact information.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Full name") }, leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), shape = RoundedCornerShape(14.dp), singleLine = true)
                OutlinedTextField(value = phone.value, onValueChange = { phone.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mobile number") }, leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next), shape = RoundedCornerShape(14.dp), singleLine = true)
                OutlinedTextField(value = email.value, onValueChange = { email.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next), shape = RoundedCornerShape(14.dp), singleLine = true)
                // This password field is passed no Done action, so the keyboard's default next
                // action applies.
                PasswordField(password.value, { password.value = it }, "Password", showPassword.value, { showPassword.value = !showPassword.value })
                // The error flag and the helper text use the same test, so they always appear
                // together. An empty confirmation shows no error. A password of "secret12" with a
                // confirmation of "secret1" shows "Passwords do not match".
                PasswordField(confirmation.value, { confirmation.value = it }, "Confirm password", showConfirmation.value, { showConfirmation.value = !showConfirmation.value }, imeAction = ImeAction.Done, onDone = { focusManager.clearFocus() }, isError = confirmation.value.isNotEmpty() && confirmation.value != password.value, supportingText = if (confirmation.value.isNotEmpty() && confirmation.value != password.value) "Passwords do not match" else null)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox only toggles the shared accepted flag. That flag is one of the
                    // conditions for enabling registration.
                    Checkbox(accepted.value, { accepted.value = it })
                    Text("I agree to the", style = MaterialTheme.typography.bodySmall)
                    // Opening the policy leaves the accepted flag unchanged.
                    TextButton(onClick = onPrivacy, contentPadding = PaddingValues(horizontal = 5.dp)) { Text("Privacy Policy", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Black) }
                }
                // Email is not required and can be submitted empty. The password needs at least 8
                // characters and must equal the confirmation. For example, "abc12345" confirmed as
                // "abc12345" with the box ticked enables the button, while "abc1234" (7
                // characters) keeps it disabled.
                val registerEnabled = name.value.isNotBlank() && phone.value.isNotBlank() && password.value.length >= 8 && password.value == confirmation.value && accepted.value
                // The button is the only registration path. Pressing Done on the confirmation
                // field only clears focus and never calls onRegister.
                Button(onClick = {
                    focusManager.clearFocus()
                    onRegister(name.value, phone.value, email.value, password.value, confirmation.value)
                }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = registerEnabled, shape = RoundedCornerShape(15.dp)) { Text("Create account", fontWeight = FontWeight.Black) }
                // This returns to the login mode through the caller, without clearing the
                // registration fields.
                OutlinedButton(onClick = onShowLogin, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(15.dp)) { Text("Log in", fontWeight = FontWeight.Black) }
            }
        }
    }
}
