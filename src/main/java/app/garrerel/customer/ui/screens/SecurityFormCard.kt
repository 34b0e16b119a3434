package app.garrerel.customer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Change-password form card. */
internal class SecurityFormCard(
    private val current: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) {
    @Composable

    fun LazyItemScope.Content() {
        AccountFormCard(title = "Change password") {
    // Fields write straight into the passed states, so anything reading them sees each edit
    // immediately.
    // Content is a member extension, callable only with fields as receiver.
    with(SecurityFormFields(current, password, confirmation)) {
        Content()
    }
}
    }
}
