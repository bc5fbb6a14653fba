/*
 * Delivers raw bytes to a network printer over TCP and reports the outcome as a WriteResult whose
 * code a caller can branch on. testConnection only opens and closes a socket. write runs connect,
 * write and flush on a one-off worker thread and maps each socket failure to a code. The calling
 * thread waits on that worker with a longer deadline; if it passes, it closes the socket shared
 * through socketRef so the worker unblocks.
 */
package co.misaro.betterpos.ui

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Sends raw bytes to a network printer over a plain TCP socket.
 */
class NetworkPrinterManager {
    /**
     * success is the outcome flag, code a fixed token such as OK or TIMEOUT, and message readable
     * text; toJson emits exactly these three keys.
     */
    data class WriteResult(val success: Boolean, val code: String, val message: String) {
        fun toJson(): String = JSONObject().apply {
            put("success", success)
            put("code", code)
            put("message", message)
        }.toString()
    }

    /**
     * Sends no data; success means only that the TCP handshake finished within timeoutMs.
     */
    fun testConnection(ip: String, port: Int, timeoutMs: Int): WriteResult {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
            }
            WriteResult(true, "OK", "Reached $ip:$port.")
        } catch (_: ConnectException) {
            WriteResult(false, "CONNECTION_REFUSED", "Could not reach printer at $ip:$port. Connection refused.")
        } catch (_: NoRouteToHostException) {
            WriteResult(false, "NO_ROUTE", "Could not reach printer at $ip:$port. No route to host - check the network.")
        } catch (_: SocketTimeoutException) {
            WriteResult(false, "TIMEOUT", "Printer connection at $ip:$port timed out.")
        } catch (e: IOException) {
            WriteResult(false, "IO_ERROR", "Failed to reach printer at $ip:$port: ${e.message}")
        } catch (e: IllegalArgumentException) {
            // InetSocketAddress throws this for a port outside 0..65535, and connect throws it for
            // a negative timeout.
            WriteResult(false, "INVALID_ADDRESS", "Invalid printer address $ip:$port: ${e.message}")
        }
    }

    fun write(ip: String, port: Int, bytes: ByteArray, timeoutMs: Int): WriteResult {
        // A fresh executor per call; the finally block always shuts it down.
        val executor = Executors.newSingleThreadExecutor()
        // Hold a reference to the inner Socket so the watchdog below can
        // close it and unblock a stuck `outputStream.write()`.
        val socketRef = arrayOfNulls<Socket>(1)
        return try {
            val future: Future<WriteResult> = executor.submit(Callable {
                try {
                    Socket().use { socket ->
                        socketRef[0] = socket
                        socket.connect(InetSocketAddress(ip, port), timeoutMs)
                        // soTimeout bounds only reads, not a blocked write, which is why the outer
                        // watchdog exists.
                        socket.soTimeout = timeoutMs
                        socket.tcpNoDelay = true
                        val out = socket.getOutputStream()
                        out.write(bytes)
                        out.flush()
                    }
                    WriteResult(true, "OK", "Sent ${bytes.size} bytes to $ip:$port.")
                } catch (_: ConnectException) {
                    WriteResult(false, "CONNECTION_REFUSED", "Could not reach printer at $ip:$port. Connection refused.")
                } catch (_: NoRouteToHostException) {
                    WriteResult(false, "NO_ROUTE", "Could not reach printer at $ip:$port. No route to host - check the network.")
                } catch (_: SocketTimeoutException) {
                    WriteResult(false, "TIMEOUT", "Printer connection at $ip:$port timed out.")
                } catch (e: IOException) {
                    WriteResult(false, "IO_ERROR", "Failed to reach printer at $ip:$port: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    WriteResult(false, "INVALID_ADDRESS", "Invalid printer address $ip:$port: ${e.message}")
                }
            })

            // Hard watchdog: if the full operation (connect + write + flush)
            // takes longer than timeoutMs + 3s, force the socket closed so
            // the underlying write() unblocks and the caller is not held
            // indefinitely.
            val watchdogMs = (timeoutMs + 3000).toLong()
            try {
                // With timeoutMs 5000 the caller waits at most 8000 ms here.
                future.get(watchdogMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                Log.w("NetworkPrinterManager", "Write to $ip:$port did not complete within ${watchdogMs}ms; force-closing socket")
                try {
                    // Still null if the worker never reached the socket assignment.
                    socketRef[0]?.close()
                } catch (_: IOException) {
                }
                WriteResult(false, "WRITE_TIMEOUT", "Printer connection at $ip:$port timed out while sending data. Check cable/power.")
            }
        } finally {
            // shutdownNow also interrupts a worker that is still running after a watchdog timeout.
            executor.shutdownNow()
        }
    }
}
