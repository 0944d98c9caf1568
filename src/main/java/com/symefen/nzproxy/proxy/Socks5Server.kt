package com.symefen.nzproxy.proxy

import android.util.Log
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select

/**
 * Minimal SOCKS5 server implementing RFC 1928:
 *  - no-auth handshake only
 *  - CONNECT command to IPv4, IPv6, or domain
 *  - TCP relay between client <-> target
 *
 * Listens on 127.0.0.1 only, not on 0.0.0.0.
 */
class Socks5Server(
    private val localPort: Int = 1080,
    private val scope: CoroutineScope
) : Closeable {

    companion object {
        private const val TAG = "Socks5Server"
    }

    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    // Each running handler with its client socket, changed from several IO threads.
    private val activeConnections = ConcurrentHashMap<Job, Socket>()
    private var closed = false

    fun isRunning(): Boolean = serverSocket?.isBound == true && !closed

    fun start() {
        if (isRunning()) return
        closed = false
        // Backlog 50; binding to loopback keeps other hosts from connecting.
        serverSocket = ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"))
        Log.i(TAG, "SOCKS5 listening on 127.0.0.1:$localPort")
        acceptJob = scope.launch(Dispatchers.IO) {
            while (isActive && !closed) {
                try {
                    val client = serverSocket?.accept() ?: break
                    // With a 60 s read timeout, a silent client makes read throw
                    // SocketTimeoutException, which ends its handler.
                    client.soTimeout = 60_000
                    val job = scope.launch(Dispatchers.IO) {
                        try { handleClient(client) } catch (e: Exception) {
                            Log.w(TAG, "client handler: ${e.message}")
                        } finally { client.safeClose() }
                    }
                    activeConnections[job] = client
                    // Each finished handler removes itself, so the map holds only running
                    // connections.
                    job.invokeOnCompletion { activeConnections -= job }
                } catch (e: Exception) {
                    if (!closed) Log.e(TAG, "accept loop: ${e.message}")
                    break
                }
            }
        }
    }

    override fun close() {
        closed = true
        acceptJob?.cancel(); acceptJob = null
        serverSocket?.close(); serverSocket = null
        // iterate over a copy: finishing jobs remove themselves from the map. Cancelling doesn't
        // interrupt a blocking read, so each client socket is closed too.
        activeConnections.toList().forEach { (job, socket) -> job.cancel(); socket.safeClose() }
        activeConnections.clear()
        Log.i(TAG, "SOCKS5 stopped")
    }

    private fun handleClient(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        // --- 1. Greeting ---
        val ver = input.read()
        // read returns -1 at end of stream. Clamping to 0 keeps readNBytes from getting a negative
        // length.
        val nMethods = input.read().coerceAtLeast(0)
        // The offered methods are drained and ignored; the reply always selects no-auth.
        input.readNBytes(nMethods)
        if (ver != 0x05) error("bad SOCKS version: $ver")
        // reply: ver=5, method=0 (no auth)
        output.write(byteArrayOf(0x05, 0x00)); output.flush()

        // --- 2. Request ---
        val reqVer = input.read()
        val cmd = input.read()
        /* rsv */ input.read()
        val atyp = input.read()
        if (reqVer != 0x05 || cmd != 0x01) error("unsupported cmd $cmd")

        val dstAddr = when (atyp) {
            0x01 -> { // IPv4
                val a = input.readNBytes(4)
                // toUint masks each byte to 0..255, so 0xC0 prints as 192 rather than -64 in the
                // dotted string.
                InetSocketAddress(a.joinToString(".") { it.toUint().toString() }, 0)
            }
            0x03 -> { // domain
                val len = input.read()
                val name = String(input.readNBytes(len))
                InetSocketAddress(name, 0)
            }
            0x04 -> { // IPv6
                val a = input.readNBytes(16)
                val hex = a.joinToString("") { "%02x".format(it) }
                // The 16 bytes become 32 hex digits, cut into eight groups of 4 and joined with
                // ':', which getByName parses as an IPv6 literal.
                InetSocketAddress(InetAddress.getByName(hex.chunked(4).joinToString(":")), 0)
            }
            else -> error("bad ATYP $atyp")
        }
        // The port arrives big-endian, high byte first. For example, bytes 0x01 0xBB give (1 shl
        // 8) or 187 = 443.
        val dstPort = ((input.read() and 0xFF) shl 8) or (input.read() and 0xFF)
        Log.d(TAG, "CONNECT $dstAddr:$dstPort")

        // --- 3. Connect to target ---
        val target = try {
            Socket().apply {
                // A resolved address is used directly. If resolution left it null, the host name
                // is looked up again here.
                connect(InetSocketAddress(dstAddr.address ?: InetAddress.getByName(dstAddr.hostName), dstPort),
                    30_000)
                soTimeout = 60_000
            }
        } catch (e: Exception) {
            Log.w(TAG, "connect fail: ${e.message}")
            // Every connect failure, whatever its cause, is reported as 0x04.
            sendReply(output, 0x04) // Host unreachable
            return
        }
        try {
            // --- 4. Reply ---
            val boundAddr = target.localSocketAddress as? InetSocketAddress
            sendReply(output, 0x00, boundAddr)

            // --- 5. Relay ---
            relay(client, target, output)
        } finally {
            target.safeClose()
        }
    }

    private fun sendReply(output: OutputStream, rep: Int, bound: InetSocketAddress? = null) {
        val addr = bound ?: InetSocketAddress("0.0.0.0", 0)
        val bytes = addr.address?.address ?: byteArrayOf(0, 0, 0, 0)
        // The reply ATYP follows the address length: 4 bytes means IPv4 (0x01) and 16 means IPv6
        // (0x04).
        val atyp: Byte = when (bytes.size) { 4 -> 0x01; 16 -> 0x04; else -> 0x01 }
        val port = addr.port
        output.write(byteArrayOf(0x05, rep.toByte(), 0x00, atyp))
        output.write(bytes)
        // The port is written high byte then low byte. toByte keeps only the low 8 bits, so 443 is
        // sent as 0x01 0xBB.
        output.write(byteArrayOf((port shr 8).toByte(), port.toByte()))
        output.flush()
    }

    private fun relay(client: Socket, target: Socket, cOut: OutputStream) {
        val cIn = client.getInputStream()
        val tIn = target.getInputStream(); val tOut = target.getOutputStream()

        val err = CompletableDeferred<Throwable>()
        val lastData = AtomicLong(System.currentTimeMillis())

        // At end of stream, each direction passes the end on by shutting down the other side's output.
        val clientToTarget = scope.launch(Dispatchers.IO) {
            try { copy(cIn, tOut, lastData); target.shutdownOutput() } catch (t: Exception) { err.complete(t) }
        }
        val targetToClient = scope.launch(Dispatchers.IO) {
            try { copy(tIn, cOut, lastData); client.shutdownOutput() } catch (t: Exception) { err.complete(t) }
        }
        val bothEnded = scope.launch { joinAll(clientToTarget, targetToClient) }

        // This blocks until either copy direction throws or both reach end of stream. A read
        // timeout throws only once no data has moved either way for 60 s.
        runBlocking { select<Unit> { err.onAwait {}; bothEnded.onJoin {} } }
        clientToTarget.cancel(); targetToClient.cancel()
    }

    private fun copy(src: InputStream, dst: OutputStream, lastData: AtomicLong) {
        val buf = ByteArray(8192)
        while (true) {
            val n = try { src.read(buf) } catch (e: SocketTimeoutException) {
                // A quiet direction keeps reading while the other one still moves data.
                if (System.currentTimeMillis() - lastData.get() < 60_000) continue else throw e
            }
            if (n < 0) break
            dst.write(buf, 0, n)
            dst.flush()
            lastData.set(System.currentTimeMillis())
        }
    }
}

private fun Socket.safeClose() { try { close() } catch (_: Exception) {} }
private fun Byte.toUint(): Int = toInt() and 0xFF
