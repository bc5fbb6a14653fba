/*
 * Tests UsbPrinterBridge over UsbPrinterManager with a printer built from Android's USB classes
 * and added to Robolectric's UsbManager. BulkOutRecorder replaces bulkTransfer so that every byte
 * sent lands in one shared buffer, which each test resets and compares with what it encoded. The
 * bridge answers in JSON strings: listDevices describes each device, and write takes the vendor
 * id, product id and Base64 data and reports success, bytesSent or an error code.
 */
package co.misaro.betterpos.ui

import android.app.Activity
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import co.misaro.betterpos.AppTestRunner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.util.Base64

/** The printer bridge as MainActivity registers it, over a USB printer played by Robolectric's UsbManager. */
@RunWith(AppTestRunner::class)
@Config(shadows = [UsbPrinterBridgeTest.BulkOutRecorder::class])
class UsbPrinterBridgeTest {

    /** The printer's side of the bulk endpoint: keeps every byte the app transfers. */
    @Implements(UsbDeviceConnection::class)
    class BulkOutRecorder : ShadowUsbDeviceConnection() {
        /**
         * Keeps only buffer[offset, offset + length) and reports the full length as sent, so every
         * transfer succeeds in one call.
         */
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            received.write(buffer, offset, length)
            return length
        }

        companion object {
            /**
             * Lives in the companion because Robolectric makes a shadow for each connection
             * object. Being shared, it outlives a test, hence the reset before use.
             */
            val received = ByteArrayOutputStream()
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val usbManager = activity.getSystemService(UsbManager::class.java)

    private fun printer(): UsbDevice {
        // Bit 7 of the address is clear, so this is an OUT endpoint, bulk type, with a 64-byte
        // maximum packet.
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            .apply { setEndpoints(arrayOf(bulkOut)) }
        val config = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        // The vendor and product ids here are the ones the tests list and write to.
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt Printer", "1.0",
            arrayOf(config), null, false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default())
    }

    @Test
    fun writeNeedsPermissionThenSendsExactlyTheDecodedBytes() {
        val device = printer()
        // false attaches the device without permission granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        BulkOutRecorder.received.reset()
        val bridge = UsbPrinterBridge(UsbPrinterManager(activity))

        val listed = JSONArray(bridge.listDevices()).getJSONObject(0)
        assertEquals(0x0416, listed.getInt("vendorId"))
        assertEquals(0x5011, listed.getInt("productId"))
        assertTrue(listed.getBoolean("looksLikePrinter"))
        assertFalse(listed.getBoolean("hasPermission"))

        // Control bytes around a line of text check that non-text bytes survive the Base64 round
        // trip unchanged.
        val receipt = byteArrayOf(0x1b, 0x40) + "Total 12.50\n".toByteArray() + byteArrayOf(0x1d, 0x56, 0x00)
        val base64 = Base64.getEncoder().encodeToString(receipt)
        val refused = JSONObject(bridge.write(0x0416, 0x5011, base64))
        assertFalse(refused.getBoolean("success"))
        assertEquals("PERMISSION_DENIED", refused.getString("code"))
        // A refused write sends nothing at all to the endpoint.
        assertEquals(0, BulkOutRecorder.received.size())

        // The same device again, this time with permission granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        val sent = JSONObject(bridge.write(0x0416, 0x5011, base64))
        // The JSON is the failure message, so a failing run shows the bridge's error.
        assertTrue(sent.toString(), sent.getBoolean("success"))
        assertEquals(receipt.size, sent.getInt("bytesSent"))
        assertArrayEquals(receipt, BulkOutRecorder.received.toByteArray())
    }

    @Test
    fun writeToAnUnpluggedPrinterReportsDeviceNotFound() {
        // No device is attached for this test, so these ids match nothing.
        val bridge = UsbPrinterBridge(UsbPrinterManager(activity))
        val result = JSONObject(bridge.write(0x0416, 0x5011, "AA=="))
        assertFalse(result.getBoolean("success"))
        assertEquals("DEVICE_NOT_FOUND", result.getString("code"))
    }
}
