/*
 * Receives push tokens and messages. New tokens go to CustomerPushTokenSync, and each message
 * becomes either a background campaign notification or an immediate order alert.
 */
package app.garrerel.customer.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CustomerFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        CustomerPushTokenSync.register(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // The notification_id data field wins over the message id; with neither, or with no body,
        // the push is dropped.
        val id = data["notification_id"] ?: message.messageId ?: return
        val title = message.notification?.title ?: data["title"] ?: "GarrerelAPP update"
        val body = message.notification?.body ?: data["message"] ?: return
        // Pushes with a campaign_id, or a type starting with campaign_, go through the worker,
        // which can download an image; all others post at once with order_id and no image.
        if (data["campaign_id"] != null || data["type"].orEmpty().startsWith("campaign_")) {
            CampaignNotificationWorker.enqueue(
                context = this,
                id = id,
                type = data["type"].orEmpty(),
                title = title,
                message = body,
                action = data["action"],
                imageUrl = data["image_url"]
            )
        } else {
            CustomerOrderAlertNotifier(this).notify(
                CustomerOrderAlert(
                    id = id,
                    type = data["type"].orEmpty(),
                    title = title,
                    message = body,
                    orderId = data["order_id"],
                    action = data["action"]
                )
            )
        }
    }
}
