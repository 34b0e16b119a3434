/*
 * Used as the outermost rule by the UI tests, so each test gets its own server on a free port and
 * fresh app singletons before the app starts.
 */
package app.garrerel.customer

import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import garrerel.stub.StandInServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server in-process and points the app's API base setting at it, then starts
 * the content providers that the manifest declares, as Android would (Robolectric does not).
 * Robolectric makes a new Application for each test, but the view-model factory, Firebase and
 * WorkManager keep the first one in statics: those are cleared first.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        // Clears the factory's cached instance by reflection on its private field, so view models
        // are made for this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StandInServer()
        // Port 0 lets the system pick a free port; the real one comes back and goes into the base
        // URL.
        val port = server.start(0)
        System.setProperty("garrerel.api.base", "http://127.0.0.1:$port/api/v1/")
        FirebaseApp.clearInstancesForTest()
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "app.garrerel.customer.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.garrerel.customer.androidx-startup")
    }

    override fun after() {
        // Stops whichever server the field holds now, which may be one a test swapped in.
        server.stop()
        System.clearProperty("garrerel.api.base")
    }
}
