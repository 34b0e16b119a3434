/*
 * Wraps the app's screen content with an update banner and update dialog, both driven by the state
 * of AppUpdateViewModel. Each time the lifecycle reaches STARTED, the host asks the view model to
 * check for updates. It reads the loaded policy against the installed version code to decide
 * whether an update is available or required. It then combines that with the caller's session,
 * activity and busy flags to show a top banner, a dialog, or nothing. A manual-check callback is
 * exposed through LocalAppUpdateCheck, so nested controls such as CheckAppUpdatesButton can start
 * the same check without holding the view model.
 */
package app.garrerel.customer.updates

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default is a no-op lambda, so CheckAppUpdatesButton placed outside an AppUpdateHost still
 * renders but does nothing when clicked.
 */
val LocalAppUpdateCheck = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun AppUpdateHost(
    activeActivity: Boolean,
    sessionReady: Boolean,
    busy: Boolean,
    content: @Composable () -> Unit,
) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so the update state
    // outlives recompositions and configuration changes.
    val viewModel: AppUpdateViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // repeatOnLifecycle runs the block each time the lifecycle enters STARTED and cancels it on
    // STOP, so a check runs on every return to the foreground, not only on first composition.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.check()
        }
    }

    val policy = state.policy
    val currentVersionCode = 37
    // Comparing with true turns a null policy, meaning nothing has loaded yet, into false for both
    // this flag and required.
    val available = policy?.available(currentVersionCode) == true
    val required = policy?.required(currentVersionCode) == true
    val blocksNavigation = mayBlockForUpdate(
        required = required,
        sessionReady = sessionReady,
        activeActivity = activeActivity,
        busy = busy,
    )
    // A snooze hides only optional updates. For example, available=true, required=false and
    // snoozed=true gives false, while required=true keeps it true.
    val showOptionalAvailability = available && (required || !state.snoozed)
    // Being busy suppresses every dialog. Otherwise the dialog appears when navigation is blocked,
    // on a manual check, or for an optional update only with no active activity and a ready
    // session. For example, an optional, unsnoozed update during an activity gives no dialog, so
    // the banner shows instead.
    val showDialog = !busy && (
        blocksNavigation ||
            state.manual ||
            (showOptionalAvailability && !required && !activeActivity && sessionReady)
        )

    // Nested callers get the same manual check that the banner button and the dialog retry buttons
    // use.
    CompositionLocalProvider(LocalAppUpdateCheck provides { viewModel.check(manual = true) }) {
        // Insets are applied here only while the update banner sits on top of the content
        val insets = if (showOptionalAvailability && !showDialog) {
            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
        } else {
            // With no banner there is no top padding here, so the content handles insets itself.
            WindowInsets(0)
        }
        Column(Modifier.fillMaxSize().windowInsetsPadding(insets), verticalArrangement = Arrangement.Top) {
            // This condition matches the insets one above, and the banner never appears together
            // with the dialog.
            if (showOptionalAvailability && !showDialog) {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "An app update is available",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = { viewModel.check(manual = true) }) {
                            Text(if (activeActivity) "View" else "Update")
                        }
                    }
                }
            }
            // weight(1f) lets the content take all the height left below the banner.
            Box(Modifier.weight(1f)) { content() }
        }
    }

    if (showDialog) {
        // While navigation is blocked, back presses and outside taps are ignored. The dialog then
        // closes only when a recheck changes the state.
        AlertDialog(
            onDismissRequest = { if (!blocksNavigation) viewModel.dismiss() },
            icon = { Icon(Icons.Default.SystemUpdate, null) },
            title = {
                Text(
                    when {
                        // required is tested before available, so a required update gets the
                        // stronger title.
                        required -> "Update required"
                        available -> "A new version is ready"
                        else -> "App version"
                    },
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("GarrerelAPP Customer · Installed 1.6.8")
                    if (available) {
                        Text("Latest version ${policy?.version}", fontWeight = FontWeight.Bold)
                        if (!policy?.notes.isNullOrBlank()) Text(policy?.notes.orEmpty())
                        Text(
                            when {
                                // An active activity takes precedence over the required message,
                                // because the download button is disabled in that case.
                                activeActivity -> "Finish your current delivery first. Existing tracking and delivery actions remain available."
                                required -> "Update before starting new orders or jobs. Your account and existing activity are kept."
                                else -> "Get the latest improvements. You can also update later."
                            },
                        )
                    }
                    if (state.loading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Any message from the view model, such as a check result, is shown verbatim
                    // under the progress bar.
                    state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text(
                        "Android will ask you to confirm installation.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                if (available) {
                    // The button is disabled while loading or during an activity. The view model
                    // supplies the URL, which is handed to the system with ACTION_VIEW.
                    Button(
                        enabled = !state.loading && !activeActivity,
                        onClick = {
                            viewModel.download { url ->
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        },
                    ) { Text("Download and install") }
                } else {
                    // With no update available, for example after a manual check found nothing
                    // newer, the confirm slot offers another manual check.
                    TextButton(enabled = !state.loading, onClick = { viewModel.check(manual = true) }) {
                        Text("Try again")
                    }
                }
            },
            dismissButton = {
                if (!blocksNavigation) {
                    // The label depends on whether an update exists and whether an activity is
                    // running. "Later" is used during an activity, "Remind me later" for an
                    // optional update, and "Close" otherwise.
                    TextButton(
                        onClick = viewModel::dismiss,
                    ) { Text(if (activeActivity && available) "Later" else if (available) "Remind me later" else "Close") }
                } else {
                    // When blocking, dismissing is not offered, and this slot reruns the check
                    // instead.
                    TextButton(enabled = !state.loading, onClick = { viewModel.check(manual = true) }) {
                        Text("Check again")
                    }
                }
            },
        )
    }
}

/**
 * Reads the callback provided by the nearest AppUpdateHost and fires it on click.
 */
@Composable
fun CheckAppUpdatesButton() {
    val check = LocalAppUpdateCheck.current
    OutlinedButton(onClick = check, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.SystemUpdate, null)
        Spacer(Modifier.width(8.dp))
        Text("Check for app updates")
    }
}
