/*
 * Checks order alerts end to end: the notifications screen, system notifications posted when an
 * order changes, the notifier's permission and duplicate rules, opening an order from a
 * notification's intent, and Firebase messages and tokens. Robolectric's shadows of
 * NotificationManager and Application play the system's part, so posted notifications are read
 * back and POST_NOTIFICATIONS is granted per test.
 */
package app.garrerel.customer

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garrerel.customer.notifications.CustomerFirebaseMessagingService
import app.garrerel.customer.notifications.CustomerOrderAlert
import app.garrerel.customer.notifications.CustomerOrderAlertNotifier
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationsPushTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    /**
     * Read through the shadow on every access, so each check sees everything posted so far.
     */
    private val notifications get() = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun allowNotifications() = shadowOf(driver.app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun theNotificationsScreenListsAlertsMarksThemReadAndOpensTheirOrder() {
        val reference = driver.openWithAnOrder()
        driver.click("Notifications")
        driver.waitFor("Today")
        driver.waitFor("$reference placed")
        // Opening the screen is expected to mark every alert read, so the repository's unread
        // count is polled until it is zero.
        driver.waitUntil("all read") { runBlocking { driver.app.repository.alerts().unreadCount } == 0 }
        driver.click("Open order")
        driver.waitFor("Track Order")
        driver.click("Go back")
        driver.waitFor("$reference placed")
    }

    @Test
    fun aNewAlertWhileSignedInPostsASystemNotificationOnItsChannel() {
        allowNotifications()
        val reference = driver.openWithAnOrder()
        driver.settle()
        // Cancelling straight through the repository makes StandInServer add an order_cancelled
        // alert titled with the reference.
        runBlocking { driver.app.repository.cancel(driver.app.repository.orders().data.single().id, "Changed my mind") }
        // Moves the main looper's clock 16 seconds ahead so work delayed on it by up to that long
        // runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        driver.waitUntil("the notification") { notifications.isNotEmpty() }
        val posted = notifications.single()
        assertEquals("$reference cancelled", posted.extras.getString("android.title"))
        assertEquals(CustomerOrderAlertNotifier.CHANNEL_ID, posted.channelId)
    }

    @Test
    fun alertsAreShownOnlyWithThePermissionAndOnlyOnce() {
        val notifier = CustomerOrderAlertNotifier(driver.app)
        val promotion = CustomerOrderAlert("a1", "campaign_promotion", "Sale", "Half price today")
        notifier.notify(promotion)
        assertTrue(notifications.isEmpty())
        allowNotifications()
        notifier.notify(promotion)
        // Notifying the same alert a second time leaves one notification, so repeats of one alert
        // are not shown twice.
        notifier.notify(promotion)
        assertEquals(1, notifications.size)
        assertEquals(CustomerOrderAlertNotifier.CHANNEL_PROMOTIONS, notifications.single().channelId)
    }

    @Test
    fun tappingANotificationOpensItsOrderOnceSignedIn() {
        val reference = driver.openWithAnOrder()
        val id = runBlocking { driver.app.repository.orders().data.single().id }
        driver.settle()
        // Starts MainActivity as a notification tap would, with the order id as an extra; the
        // order screen opening shows the extra is acted on once the session is ready.
        ActivityScenario.launch<MainActivity>(Intent(driver.app, MainActivity::class.java).putExtra("order_id", id).putExtra("notification_id", "n-9"))
        driver.waitFor("Track Order")
        driver.waitFor(reference)
    }

    @Test
    fun pushMessagesBecomeNotificationsAndNewTokensAreRegistered() {
        allowNotifications()
        driver.openSignedIn()
        val service = Robolectric.buildService(CustomerFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app").setMessageId("m-1").addData("type", "order_status").addData("message", "Your rider is near").build())
        // A message without text posts nothing, so only the first message's text is listed.
        service.onMessageReceived(RemoteMessage.Builder("app").setMessageId("m-2").addData("type", "order_status").build())
        assertEquals(listOf("Your rider is near"), notifications.map { it.extras.getString("android.text") })
        service.onMessageReceived(RemoteMessage.Builder("app").setMessageId("m-3").addData("type", "campaign_promotion").addData("title", "Sale").addData("message", "Half price").build())
        // Unlike the order message, the campaign notification is waited for, up to 20 seconds.
        driver.waitUntil("the campaign notification", 20_000) { notifications.size == 2 }
        assertEquals(CustomerOrderAlertNotifier.CHANNEL_PROMOTIONS, notifications.last().channelId)
        service.onNewToken("token-1")
        // The new token reaches StandInServer's device-tokens endpoint for the signed-in customer.
        driver.waitUntil("the token on the server") { "token-1" in standIn.server.deviceTokensOf("ana@example.com") }
    }
}
