/*
 * Drives Socks5Server over real loopback sockets against an echo server inside the test. A daemon
 * thread accepts echo connections, records the proxy's end of each in proxySides, and echoes bytes
 * back until the peer closes. Each test writes the greeting and request in one burst before
 * reading any reply. The tests cover CONNECT to IPv4, domain and IPv6 targets, a slow one-way
 * transfer, and error replies.
 */
package com.symefen.nzproxy.proxy

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Socks5ServerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Binding port 0 and closing at once yields a port number that was free at that moment.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = Socks5Server(port, scope)
    private val echo = ServerSocket(0)
    /** The proxy's end of each connection that the echo server accepted. */
    private val proxySides = LinkedBlockingQueue<InetSocketAddress>()

    @Before
    fun setUp() {
        server.start()
        thread(isDaemon = true) {
            while (true) {
                // Closing echo in tearDown makes accept throw, which ends this loop.
                val socket = try { echo.accept() } catch (e: IOException) { break }
                proxySides += socket.remoteSocketAddress as InetSocketAddress
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    @After
    fun tearDown() {
        server.close()
        echo.close()
        scope.cancel()
    }

    /**
     * Big-endian port as SOCKS5 carries it: 1080 gives 4, 56.
     */
    private fun portBytes(port: Int) = byteArrayOf((port shr 8).toByte(), port.toByte())

    /** Sends the bytes and reads until the proxy closes the connection. */
    private fun exchange(request: ByteArray): ByteArray = Socket("127.0.0.1", port).use {
        it.soTimeout = 5_000
        it.getOutputStream().write(request)
        it.getInputStream().readAllBytes()
    }

    @Test
    fun connectsByIpv4DomainAndIpv6AndRelaysBothWays() {
        val targets = listOf(
            byteArrayOf(0x01, 127, 0, 0, 1),
            byteArrayOf(0x03, 9) + "localhost".toByteArray(),
            byteArrayOf(0x04) + InetAddress.getByName("::1").address,
        )
        for (target in targets) {
            Socket("127.0.0.1", port).use { client ->
                client.soTimeout = 5_000
                val input = DataInputStream(client.getInputStream())
                // Greeting 5,1,0, then CONNECT 5,1,0, the address type and address from targets,
                // and the echo port.
                client.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0) + target + portBytes(echo.localPort))
                // Waits up to 5 s for the echo server to accept the proxy's outbound connection;
                // its remote address is what the proxy must report as bound.
                val proxySide = proxySides.poll(5, TimeUnit.SECONDS)!!
                val bound = proxySide.address.address
                // Method reply 5,0, then success 5,0,0 with address type 1 for a 4-byte bound
                // address or 4 for 16 bytes.
                assertArrayEquals(byteArrayOf(5, 0, 5, 0, 0, if (bound.size == 4) 1 else 4), input.readNBytes(6))
                assertArrayEquals(bound, input.readNBytes(bound.size))
                assertEquals(proxySide.port, input.readUnsignedShort())
                // An IPv6 target is reached from an IPv6 local address.
                if (target[0] == 0x04.toByte()) assertEquals(16, bound.size)

                client.getOutputStream().write("ping".toByteArray())
                assertEquals("ping", String(input.readNBytes(4)))
                // the end of the client's stream reaches the echo server, which closes, and its end comes back
                client.shutdownOutput()
                assertEquals(-1, input.read())
            }
        }
    }

    @Test
    fun keepsAOneWayTransferOpenPastTheReadTimeout() {
        val source = ServerSocket(0)
        thread(isDaemon = true) {
            // 33 single bytes two seconds apart take about 66 seconds, each gap under the client's
            // 5 s timeout.
            source.accept().use { socket -> repeat(33) { socket.getOutputStream().write(it); Thread.sleep(2_000) } }
        }
        source.use {
            Socket("127.0.0.1", port).use { client ->
                client.soTimeout = 5_000
                client.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1) + portBytes(source.localPort))
                // 2 bytes of method reply, 10 of IPv4 connect reply and 33 relayed bytes, read
                // until the proxy closes after the source does.
                assertEquals(2 + 10 + 33, client.getInputStream().readAllBytes().size)
            }
        }
    }

    @Test
    fun errorPaths() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1) + portBytes(closedPort)
        // The closed port refuses the connection; expected is reply code 4, address type 1 and an
        // all-zero address and port.
        assertArrayEquals(byteArrayOf(5, 0, 5, 4, 0, 1, 0, 0, 0, 0, 0, 0), exchange(unreachable))
        // SOCKS4 greeting: no reply, connection closed
        assertArrayEquals(byteArrayOf(), exchange(byteArrayOf(4, 1, 0)))
        // BIND: the method reply, then the connection is closed
        assertArrayEquals(byteArrayOf(5, 0), exchange(byteArrayOf(5, 1, 0, 5, 2, 0, 1)))
    }
}
