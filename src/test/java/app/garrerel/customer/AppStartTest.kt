/*
 * Checks that a fresh start opens on the location chooser and then lists the locations from
 * StandInRule's server. The compose rule launches MainActivity itself, so AppDriver and its
 * hand-stepped clock are not used.
 */
package app.garrerel.customer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheLocationChooserListingTheStandInsLocations() {
        compose.onNodeWithText("Choose your Garrerel location").assertExists()
        // The list arrives after the title, so it is awaited for up to 10 seconds.
        compose.waitUntilAtLeastOneExists(hasText("Lucban Service Center"), 10_000)
        compose.onNodeWithText("Tayabas Service Center").assertExists()
    }
}
