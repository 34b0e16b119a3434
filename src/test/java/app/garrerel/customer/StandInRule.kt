package app.garrerel.customer

import garrerel.stub.StandInServer
import org.junit.rules.ExternalResource

/** Starts the stand-in server in-process and points the app's API base setting at it. */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        server = StandInServer()
        val port = server.start(0)
        System.setProperty("garrerel.api.base", "http://127.0.0.1:$port/api/v1/")
    }

    override fun after() {
        server.stop()
        System.clearProperty("garrerel.api.base")
    }
}
