/*
 * Checks the activity end to end under Robolectric on the fixed port 1080. A successful launch
 * shows the running status and answers a SOCKS5 greeting. A port that is already bound shows the
 * failure and its message. Destroying the activity frees the port. Each test destroys its activity
 * so that the next one can bind 1080 again.
 */
package com.symefen.nzproxy

import android.widget.TextView
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun ActivityController<MainActivity>.text(id: Int) = get().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun launchShowsTheProxyRunningAndServesSocks5() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            assertEquals("SOCKS5 proxy running", app.text(R.id.statusText))
            assertEquals("127.0.0.1:1080", app.text(R.id.detailText))
            Socket("127.0.0.1", 1080).use {
                it.soTimeout = 5_000
                // Greeting is version 5, one method offered, method 0 (no authentication); the
                // reply 5,0 selects that method.
                it.getOutputStream().write(byteArrayOf(5, 1, 0))
                assertArrayEquals(byteArrayOf(5, 0), it.getInputStream().readNBytes(2))
            }
        } finally {
            app.pause().stop().destroy()
        }
    }

    @Test
    fun portTakenShowsNotRunningAndTheError() {
        // Holding 1080 on loopback before setup makes server.start throw, and the test expects the
        // bind failure's message to contain "in use".
        ServerSocket(1080, 50, InetAddress.getByName("127.0.0.1")).use {
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals("SOCKS5 proxy not running", app.text(R.id.statusText))
            assertTrue(app.text(R.id.logText).contains("in use"))
            app.pause().stop().destroy()
        }
    }

    @Test
    fun leavingTheAppStopsTheProxy() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        // After destroy nothing listens on 1080, so the connection is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 1080) }
    }
}
