/*
 * Exercises the printer bridge's network path against a loopback listener standing in for the
 * printer. The test base64-encodes a receipt and sends it. A reader thread accepts one connection
 * and collects the bytes until the bridge closes it, and the test compares them with the original.
 * It then checks that a test connection to the open port succeeds and that a port with nothing
 * listening reports CONNECTION_REFUSED.
 */
package co.misaro.betterpos.ui

import android.app.Activity
import co.misaro.betterpos.AppTestRunner
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The printer bridge as MainActivity registers it, with the network printer played by a loopback listener. */
@RunWith(AppTestRunner::class)
class NetworkPrinterBridgeTest {

    /**
     * A fresh activity backs the manager; no USB device is involved in these calls.
     */
    private val bridge = UsbPrinterBridge(UsbPrinterManager(Robolectric.buildActivity(Activity::class.java).setup().get()))

    @Test
    fun networkWriteDeliversTheDecodedBytesAndTestConnectionTellsOpenFromClosed() {
        // Includes a byte above 127, to check that signed bytes survive the base64 round trip
        // unchanged.
        val receipt = byteArrayOf(0x1b, 0x40) + "Thank you\n".toByteArray() + byteArrayOf(0x1b, 0x70, 0x00, 0x19, 0xfa.toByte())
        // Port 0 takes a free port on the loopback address, with a backlog of one.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val reader = Executors.newSingleThreadExecutor()
            // readBytes reads until end of stream, so this completes only after the bridge closes
            // its socket.
            val got = reader.submit<ByteArray> { printer.accept().use { it.getInputStream().readBytes() } }

            val result = JSONObject(bridge.networkWrite("127.0.0.1", printer.localPort, Base64.getEncoder().encodeToString(receipt), 2000))
            assertTrue(result.toString(), result.getBoolean("success"))
            // The bytes received must arrive within 5 s and match exactly.
            assertArrayEquals(receipt, got.get(5, TimeUnit.SECONDS))
            reader.shutdown()

            assertTrue(JSONObject(bridge.networkTestConnection("127.0.0.1", printer.localPort, 2000)).getBoolean("success"))
        }

        // The port is freed as soon as it is read, so nothing listens there and the connection is
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = JSONObject(bridge.networkTestConnection("127.0.0.1", closedPort, 2000))
        assertEquals("CONNECTION_REFUSED", refused.getString("code"))
    }
}
