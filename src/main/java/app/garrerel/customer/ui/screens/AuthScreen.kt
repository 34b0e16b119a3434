/*
 * Renders the customer sign-in and registration screen as one scrolling list: a gradient welcome
 * banner, then a card whose fields depend on the auth mode. CustomerAuthScreen holds every field's
 * text and show/hide flag as local Compose state. It passes each value and its setter down to the
 * stateless helpers AuthField and PasswordField, which draw the outlined text fields. Entered data
 * leaves the screen only through the onLogin and onRegister callbacks, as raw strings. Switching
 * mode and opening the privacy page are requests made through callbacks, so the caller decides
 * which mode is shown.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrerel.customer.ui.CustomerAuthMode
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelGreenDark
import app.garrerel.customer.ui.theme.GarrerelOrange
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Any mode other than LOGIN draws the registration form. Strings go to the callbacks untrimmed:
 * the blank checks use isNotBlank, so a field of only spaces counts as empty, but spaces around
 * real text are kept and passed on. The screen does no network or storage work itself; the
 * callbacks handle submission, mode switching and showing the privacy policy.
 */
@Composable
fun CustomerAuthScreen(
    mode: CustomerAuthMode,
    locationName: String,
    onLogin: (email: String, password: String) -> Unit,
    onRegister: (name: String, phone: String, email: String, password: String, confirmPassword: String) -> Unit,
    onShowLogin: () -> Unit,
    onShowRegistration: () -> Unit,
    onPrivacy: () -> Unit
) {
    // Form state is keyed on the mode, so switching between login and registration clears it
    var emailInput by remember(mode) { mutableStateOf("") }
    // The login and registration forms both use this one password variable. Because it is keyed on
    // mode, a password typed on the login form is gone once the caller switches to registration.
    var passwordInput by remember(mode) { mutableStateOf("") }
    var nameInput by remember(mode) { mutableStateOf("") }
    var phoneInput by remember(mode) { mutableStateOf("") }
    // Registration keeps its email apart from emailInput, and only this value reaches onRegister;
    // emailInput is read only by the login form.
    var emailRegisterInput by remember(mode) { mutableStateOf("") }
    var confirmPasswordInput by remember(mode) { mutableStateOf("") }
    var privacyAgreed by remember(mode) { mutableStateOf(false) }
    // Both show-password flags also reset to false on a mode change, so a newly shown form always
    // starts with its passwords masked.
    var showPasswordInput by remember(mode) { mutableStateOf(false) }
    var showConfirmPasswordInput by remember(mode) { mutableStateOf(false) }
    // The Next actions use this to move focus to the field below. The Done actions use it to clear
    // focus, which drops the cursor from the current field.
    val focusManager = LocalFocusManager.current

    // This single comparison picks every mode-dependent string below and which branch of the card
    // is composed.
    val isLoginMode = mode == CustomerAuthMode.LOGIN
    val title = if (isLoginMode) "Welcome back" else "Join GarrerelAPP"
    val subtitle = if (isLoginMode) {
        "Sign in to track orders and chat with your shopper."
    } else {
        "Create your customer account to place garrerel orders."
    }
    val submitLabel = if (isLoginMode) "Sign in" else "Create account"
    val supportingLabel = if (isLoginMode) "Need an account? Register" else "Already have an account? Sign in"
    val emailLabel = if (isLoginMode) "Email address" else "Email"

    // The list has exactly two items, the banner and the form card, so the card scrolls when the
    // keyboard or a small screen leaves too little height.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(GarrerelCream),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            AuthWelcome(
                title = title,
                subtitle = subtitle,
                locationName = locationName
            )
        }
        item {
            AuthCard(title = if (isLoginMode) "Customer login" else "Customer registration") {
                if (isLoginMode) {
                    // In login mode the email field's Next key moves focus down to the password
                    // field that follows it.
                    AuthField(
                        icon = Icons.Default.Person,
                        label = emailLabel,
                        value = emailInput,
                        onValueChange = { emailInput = it },
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                    )
                    // The Done key applies the same blank check as the Sign in button.
                    PasswordField(
                        value = passwordInput,
                        onValueChange = { passwordInput = it },
                        label = "Password",
                        visible = showPasswordInput,
                        onToggleVisibility = { showPasswordInput = !showPasswordInput },
                        imeAction = ImeAction.Done,
                        onDone = {
                            focusManager.clearFocus()
                            if (emailInput.isNotBlank() && passwordInput.isNotBlank()) {
                                onLogin(emailInput, passwordInput)
                            }
                        }
                    )
                    // Blank input is blocked only through enabled; onClick itself does not check
                    // the fields again. Unlike registration, login sets no minimum password
                    // length.
                    Button(
                        onClick = { onLogin(emailInput, passwordInput) },
                        enabled = emailInput.isNotBlank() && passwordInput.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = GarrerelOrange),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text(submitLabel) }
                    // This only asks the caller to switch. The typed login values are cleared only
                    // when the caller actually passes a different mode back in.
                    TextButton(onClick = onShowRegistration) {
                        Text(supportingLabel, color = GarrerelOrange)
                    }
                    TextButton(onClick = onPrivacy) {
                        Text(
                            text = garrerelPrivacyLinkLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium
                        )
                    }
                } else {
                    // Each registration field's Next key moves focus down one field, in order:
                    // name, phone, email, then password.
                    AuthField(
                        icon = Icons.Default.Person,
                        label = "Full name",
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                    )
                    AuthField(
                        icon = Icons.Default.Phone,
                        label = "Mobile number",
                        value = phoneInput,
                        onValueChange = { phoneInput = it },
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next,
                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                    )
                    AuthField(
                        icon = Icons.Default.Person,
                        label = emailLabel,
                        value = emailRegisterInput,
                        onValueChange = { emailRegisterInput = it },
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        onNext = { focusManager.moveFocus(FocusDirection.Down) }
                    )
                    // Here Done only clears focus. Unlike the login form, pressing Done on either
                    // registration password field never submits.
                    PasswordField(
                        value = passwordInput,
                        onValueChange = { passwordInput = it },
                        label = "Password",
                        visible = showPasswordInput,
                        onToggleVisibility = { showPasswordInput = !showPasswordInput },
                        imeAction = ImeAction.Done,
                        onDone = { focusManager.clearFocus() }
                    )
                    // isError and supportingText share one condition, so the red state and the
                    // hint appear together. With password "secret1" and confirm "secret", both
                    // show. With confirm still empty, neither shows, even though the passwords
                    // differ.
                    PasswordField(
                        value = confirmPasswordInput,
                        onValueChange = { confirmPasswordInput = it },
                        label = "Confirm password",
                        visible = showConfirmPasswordInput,
                        onToggleVisibility = { showConfirmPasswordInput = !showConfirmPasswordInput },
                        imeAction = ImeAction.Done,
                        onDone = { focusManager.clearFocus() },
                        isError = confirmPasswordInput.isNotBlank() && confirmPasswordInput != passwordInput,
                        supportingText = "Must match your password"
                            .takeIf { confirmPasswordInput.isNotBlank() && confirmPasswordInput != passwordInput }
                    )
                    // The agreement flag is keyed on mode like the text fields, so leaving
                    // registration and coming back unticks it.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Checkbox(
                            checked = privacyAgreed,
                            onCheckedChange = { privacyAgreed = it }
                        )
                        Text(
                            text = "I agree to the",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        TextButton(onClick = onPrivacy, contentPadding = PaddingValues(0.dp)) {
                            Text("Privacy Policy", color = GarrerelOrange, fontSize = 12.sp)
                        }
                    }
                    // Every listed condition must hold for the button to be enabled. The length
                    // check counts raw characters, spaces included. For example, "abc12" (5
                    // characters) keeps it disabled, while "abc123" with an identical confirmation
                    // and the box ticked enables it. An empty confirmation differs from any
                    // non-blank password, so it disables the button even though no mismatch hint
                    // shows.
                    Button(
                        onClick = {
                            onRegister(
                                nameInput,
                                phoneInput,
                                emailRegisterInput,
                                passwordInput,
                                confirmPasswordInput
                            )
                        },
                        enabled = nameInput.isNotBlank() &&
                                phoneInput.isNotBlank() &&
                                emailRegisterInput.isNotBlank() &&
                                passwordInput.isNotBlank() &&
                                passwordInput == confirmPasswordInput &&
                                passwordInput.length >= 6 &&
                                privacyAgreed,
                        colors = ButtonDefaults.buttonColors(containerColor = GarrerelOrange),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text(submitLabel) }
                    // As with the login form's switch link, this only requests the login mode; the
                    // fields reset once the caller passes the new mode in.
                    TextButton(onClick = onShowLogin) {
                        Text(supportingLabel, color = GarrerelOrange)
                    }
                    TextButton(onClick = onPrivacy) {
                        Text(
                            text = garrerelPrivacyLinkLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the green banner shown above both forms: app name, the mode's title and subtitle, and a
 * pill with locationName. It has no callbacks and no state.
 */
@Composable
private fun AuthWelcome(
    title: String,
    subtitle: String,
    locationName: String
) {
    Surface(shape = RoundedCornerShape(24.dp), shadowElevation = 2.dp) {
        // Box children are drawn in order, so the two decorative circles are painted first and the
        // text Column sits on top of them. The gradient runs through three greens along
        // Brush.linearGradient's default diagonal.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(GarrerelGreenDark, GarrerelGreen, Color(0xFF1B7049))))
                .padding(20.dp)
        ) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(92.dp)
                    .background(Color.White.copy(alpha = 0.06f), CircleShape)
            )
            // Because padding comes before size, the 42dp circle is drawn 66dp in from the right
            // edge at the bottom, not in the corner.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 66.dp)
                    .size(42.dp)
                    .background(GarrerelOrange.copy(alpha = 0.16f), CircleShape)
            )
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    Surface(shape = CircleShape, color = GarrerelOrange) {
                        // No content description, because the "GarrerelAPP" text beside the icon
                        // already names it.
                        Icon(Icons.Default.ShoppingBag, contentDescription = null, tint = Color.White, modifier = Modifier.padding(8.dp).size(18.dp))
                    }
                    Text("GarrerelAPP", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                }
                Text(title, color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                Text(subtitle, color = Color.White.copy(alpha = 0.84f), style = MaterialTheme.typography.bodyMedium)
                // RoundedCornerShape(50) means 50 percent corners, so the location chip is a pill
                // at any width.
                Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.13f)) {
                    AuthWelcomeLocation(locationName = locationName)
                }
            }
        }
    }
}

/**
 * The caller owns both the text and the visibility flag, so the eye button calls
 * onToggleVisibility rather than changing anything here. The default imeAction is Next. onDone is
 * wired to the keyboard's Done action, so it only runs when a caller passes ImeAction.Done.
 */
@Composable
internal fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    isError: Boolean = false,
    supportingText: String? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                Icon(
                    imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) "Hide password" else "Show password"
                )
            }
        },
        supportingText = supportingText?.let { { Text(it) } },
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

/**
 * Both forms' privacy links use this label, so changing it here changes both.
 */
internal const val garrerelPrivacyLinkLabel = "Privacy Policy"

/**
 * Draws a white rounded card with a bold title. content runs in ColumnScope, so whatever the
 * caller emits is stacked under the title with 12dp spacing.
 */
@Composable
private fun AuthCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(24.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * Only onNext is wired into KeyboardActions, so callers are expected to pass ImeAction.Next; the
 * leading icon is decorative and carries no content description.
 */
@Composable
private fun AuthField(
    icon: ImageVector,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onNext: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onNext = { onNext() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * locationName is shown as given, with no maxLines limit, so a long name wraps inside the pill.
 */
@Composable
private fun AuthWelcomeLocation(locationName: String) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.LocationOn, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
        Text(locationName, Modifier.padding(start = 6.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
