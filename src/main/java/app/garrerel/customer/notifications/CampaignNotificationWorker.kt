/*
 * Posts campaign notifications in the background, optionally with a downloaded image. enqueue
 * packs the alert fields into WorkManager input data under one unique name per id. doWork reads
 * them back, rebuilds a CustomerOrderAlert, fetches the image if a URL was given, and hands both
 * to CustomerOrderAlertNotifier. The companion's key constants are the only link between the two
 * sides.
 */
package app.garrerel.customer.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CampaignNotificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A missing id or message fails the work and posts nothing; a missing title falls back to
        // the app name.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val type = inputData.getString(KEY_TYPE).orEmpty()
        val title = inputData.getString(KEY_TITLE) ?: "GarrerelAPP"
        val message = inputData.getString(KEY_MESSAGE) ?: return Result.failure()
        val alert = CustomerOrderAlert(
            id = id,
            type = type,
            title = title,
            message = message,
            action = inputData.getString(KEY_ACTION),
            imageUrl = inputData.getString(KEY_IMAGE_URL)
        )
        // A failed or refused download gives null, so the notification still posts, just without
        // an image.
        val bitmap = alert.imageUrl?.let { downloadImage(it) }
        CustomerOrderAlertNotifier(applicationContext).notify(alert, bitmap)
        return Result.success()
    }

    /**
     * Runs on the IO dispatcher. runCatching turns any exception into null, including a non-https
     * or missing scheme that require rejects.
     */
    private suspend fun downloadImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val uri = URI(url)
            require(uri.scheme.equals("https", ignoreCase = true))
            val connection = uri.toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            // Redirects are not followed, so a 3xx reply falls outside 200..299 below and yields
            // no image.
            connection.instanceFollowRedirects = false
            connection.connect()
            if (connection.responseCode !in 200..299 ||
                connection.contentLengthLong > MAX_IMAGE_BYTES
            ) {
                connection.disconnect()
                return@runCatching null
            }
            val bitmap = connection.inputStream.use(BitmapFactory::decodeStream)
            connection.disconnect()
            bitmap
        }.getOrNull()
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TYPE = "type"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_ACTION = "action"
        private const val KEY_IMAGE_URL = "image_url"
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes, compared against the declared content length.
         */
        private const val MAX_IMAGE_BYTES = 5 * 1024 * 1024L

        fun enqueue(
            context: Context,
            id: String,
            type: String,
            title: String,
            message: String,
            action: String?,
            imageUrl: String?
        ) {
            val data = Data.Builder()
                .putString(KEY_ID, id)
                .putString(KEY_TYPE, type)
                .putString(KEY_TITLE, title)
                .putString(KEY_MESSAGE, message)
                .putString(KEY_ACTION, action)
                .putString(KEY_IMAGE_URL, imageUrl)
                .build()
            val request = OneTimeWorkRequestBuilder<CampaignNotificationWorker>()
                .setInputData(data)
                .build()
            // With KEEP, enqueueing the same id again while its work is still pending or running
            // is ignored.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "customer-campaign-$id",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
