/*
 * Runs a SOCKS5 server on port 1080 for as long as the activity lives and shows on screen whether
 * it started. onCreate fills the three text views and starts the server. onDestroy closes the
 * server and then cancels the coroutine scope the server was given.
 */
package com.symefen.nzproxy

import android.app.Activity
import android.os.Bundle
import com.symefen.nzproxy.databinding.ActivityMainBinding
import com.symefen.nzproxy.proxy.Socks5Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Starts the SOCKS5 proxy on 127.0.0.1:1080 and shows whether it runs. */
class MainActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server = Socks5Server(1080, scope)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.detailText.text = "127.0.0.1:1080"
        try {
            server.start()
            binding.statusText.text = "SOCKS5 proxy running"
            binding.logText.text = "Listening on 127.0.0.1:1080"
        } catch (e: Exception) {
            binding.statusText.text = "SOCKS5 proxy not running"
            // A null exception message leaves the log text empty.
            binding.logText.text = e.message
        }
    }

    override fun onDestroy() {
        server.close()
        scope.cancel()
        super.onDestroy()
    }
}
