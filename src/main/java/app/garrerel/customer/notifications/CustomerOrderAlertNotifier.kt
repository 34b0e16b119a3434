/*
 * Shows order and campaign alerts as Android notifications, and skips any alert id that was
 * already shown. Building an instance registers four channels. notify first checks the
 * notification permission. It then claims the alert id through markHandled, which keeps the 50
 * most recent ids in shared preferences, and only after that builds the notification on a channel
 * picked from the alert type. Tapping the notification opens MainActivity with the order id, alert
 * id and action as extras. The alert id's hash is used as both the pending-intent request code and
 * the notification id.
 */
package app.garrerel.customer.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.garrerel.customer.MainActivity
import app.garrerel.customer.R

class CustomerOrderAlertNotifier(private val context: Context) {
    /**
     * Private preference file holding the handled-id history, which persists across process
     * restarts, so an alert shown before a restart is still suppressed after it.
     */
    private val preferences = context.getSharedPreferences(
        "garrerel_customer_notifications",
        Context.MODE_PRIVATE,
    )

    /**
     * Runs on every construction, but re-creating a channel with an existing id keeps its original
     * sound, vibration and the user's settings, so editing those fields here only reaches installs
     * that never created that channel id.
     */
    init {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Order progress updates", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rider acceptance, pickup, arrival, delivery, and cancellation alerts."
                enableVibration(true)
                // Off/on timings in milliseconds: start at once, vibrate 180, pause 100, vibrate
                // 180.
                vibrationPattern = longArrayOf(0, 180, 100, 180)
                setSound(sound, attributes)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ANNOUNCEMENTS, "Announcements", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "GarrerelAPP news and general announcements."
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_PROMOTIONS, "Promotions", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Coupons, offers, and GarrerelAPP promotions."
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_IMPORTANT, "Important notices", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Important service advisories and urgent GarrerelAPP notices."
                enableVibration(true)
                setSound(sound, attributes)
            },
        )
    }

    /**
     * Returns silently when notifications are not permitted on Android 13 and later, or when the
     * id was already handled.
     */
    fun notify(alert: CustomerOrderAlert, image: Bitmap? = null) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The id is claimed before anything is built, so if posting later throws, the alert stays
        // marked and a repeat of it is dropped.
        if (!markHandled(alert.id)) return

        // A request code taken from the id hash keeps each alert's PendingIntent apart, because
        // with FLAG_UPDATE_CURRENT a shared code would overwrite the earlier intent's extras.
        val open = PendingIntent.getActivity(
            context,
            alert.id.hashCode(),
            Intent(context, MainActivity::class.java)
                .putExtra("order_id", alert.orderId)
                .putExtra("notification_id", alert.id)
                .putExtra("notification_action", alert.action)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Any type not listed here, including null, falls back to the order-updates channel.
        val channel = when (alert.type) {
            "campaign_promotion" -> CHANNEL_PROMOTIONS
            "campaign_important", "campaign_service_advisory" -> CHANNEL_IMPORTANT
            "campaign_announcement", "campaign_general" -> CHANNEL_ANNOUNCEMENTS
            else -> CHANNEL_ID
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_garrerel_marker)
            .setContentTitle(alert.title)
            .setContentText(alert.message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(open)
        // The expanded picture replaces the expanded text, so the message is repeated as the
        // summary line.
        if (image != null) {
            builder.setLargeIcon(image)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .setSummaryText(alert.message),
            )
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(alert.message))
        }
        // An id whose hash matches an existing notification replaces it instead of adding a second
        // one.
        NotificationManagerCompat.from(context).notify(alert.id.hashCode(), builder.build())
    }

    // Records the id as handled; returns false if it was already shown recently.
    fun markHandled(id: String?): Boolean {
        // A null or blank id counts as already handled, so notify never shows it.
        if (id.isNullOrBlank()) return false
        // Locks on the class object so that every instance in the process shares one
        // read-modify-write of the stored list.
        return synchronized(CustomerOrderAlertNotifier::class.java) {
            val recent = preferences.getString(KEY_RECENT_HANDLED, null)
                ?.lineSequence()
                ?.filter { it.isNotBlank() }
                ?.toList()
                .orEmpty()
            // The single last-id key is checked too, so an id stored only there still counts as
            // handled.
            val legacyCompatible = preferences.getString(KEY_LAST_HANDLED, null) == id
            if (id in recent || legacyCompatible) return@synchronized false

            // Newest first: with 50 ids stored, prepending a new one gives 51, and take drops the
            // oldest.
            val updated = (listOf(id) + recent).distinct().take(MAX_RECENT_HANDLED)
            // commit writes synchronously and its result is returned, so a failed write reports
            // false and notify shows nothing.
            preferences.edit()
                .putString(KEY_RECENT_HANDLED, updated.joinToString("\n"))
                .putString(KEY_LAST_HANDLED, id)
                .commit()
        }
    }

    companion object {
        const val CHANNEL_ID = "customer_order_updates_v1"
        const val CHANNEL_ANNOUNCEMENTS = "customer_announcements_v1"
        const val CHANNEL_PROMOTIONS = "customer_promotions_v1"
        const val CHANNEL_IMPORTANT = "customer_important_v1"
        private const val KEY_LAST_HANDLED = "last_handled_notification_id"
        private const val KEY_RECENT_HANDLED = "recent_handled_notification_ids"
        private const val MAX_RECENT_HANDLED = 50
    }
}
