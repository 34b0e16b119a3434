package app.garrerel.customer

import androidx.lifecycle.ViewModelProvider
import garrerel.stub.StandInServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server in-process and points the app's API base setting at it. Robolectric
 * makes a new Application for each test, but AndroidViewModelFactory keeps the first one in a
 * static: it is cleared so each test's view models get that test's Application.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StandInServer()
        val port = server.start(0)
        System.setProperty("garrerel.api.base", "http://127.0.0.1:$port/api/v1/")
    }

    override fun after() {
        server.stop()
        System.clearProperty("garrerel.api.base")
    }
}
