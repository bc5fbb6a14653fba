/*
 * Finds attached USB devices, chooses an interface and output endpoint to treat as a printer,
 * obtains user permission, sends bytes to it and reports the outcome as JSON. findBulkOutEndpoint
 * is the shared selector: looksLikePrinter, write, diagnose and canClaim all rely on its choice.
 * Permission must already be held before write or claimTest can get past their early returns, and
 * requestPermission blocks on a broadcast until the user answers. Each write and claim test opens
 * its own connection, claims the interface, then releases and closes it in finally blocks, so no
 * connection outlives a single call.
 */
package co.misaro.betterpos.ui

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends raw ESC/POS bytes to a USB receipt printer via Android's USB Host API.
 *
 * Detection is intentionally generous: any attached USB device that exposes a
 * BULK OUT endpoint is treated as a candidate printer.
 */
class UsbPrinterManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * The device list is queried again on each call, so a device unplugged since an earlier call
     * no longer appears.
     */
    fun listDevices(): List<UsbDevice> = usbManager.deviceList.values.toList()

    /**
     * Returns the first match, so if two attached devices share the same vendor and product IDs,
     * only one of them can be reached this way.
     */
    fun findDevice(vendorId: Int, productId: Int): UsbDevice? =
        listDevices().firstOrNull { it.vendorId == vendorId && it.productId == productId }

    /**
     * True for a BULK OUT endpoint on an interface of any class, because findBulkOutEndpoint falls
     * back past the printer and vendor classes.
     */
    fun looksLikePrinter(device: UsbDevice): Boolean = findBulkOutEndpoint(device) != null

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    /**
     * Requests USB permission for [device] and BLOCKS the calling thread until
     * the user responds or [timeoutSeconds] elapses. Returns true if permission
     * was granted. Call from a background thread.
     */
    fun requestPermission(device: UsbDevice, timeoutSeconds: Long = 20): Boolean {
        // Returning early avoids registering a receiver and waiting on the latch when permission
        // is already held.
        if (usbManager.hasPermission(device)) return true

        val latch = CountDownLatch(1)
        // Set by onReceive on the main thread and read by the caller after await; the
        // countDown/await pair makes that write visible to the caller when the broadcast arrives
        // before the timeout.
        var granted = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == ACTION_USB_PERMISSION) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }

        // The receiver is registered before requestPermission is called, so the reply cannot
        // arrive while nothing is listening; RECEIVER_NOT_EXPORTED limits delivery of this action
        // to broadcasts from this app.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            // FLAG_MUTABLE is required on Android 12+ so the system can fill in the device/permission extras.
            val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            // Request code 0 and the fixed action mean every call reuses the same PendingIntent,
            // and setPackage makes the broadcast explicit to this app.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                piFlags
            )
            usbManager.requestPermission(device, pi)
            // The await result is ignored: on timeout the method falls through, unregisters the
            // receiver and relies on the hasPermission check at the end.
            latch.await(timeoutSeconds, TimeUnit.SECONDS)
        } finally {
            // The finally block removes the receiver even if requestPermission throws or await is
            // interrupted; an IllegalArgumentException for a receiver that is no longer registered
            // is swallowed.
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
        // The hasPermission check catches a grant that came after the wait ended, for example a
        // user who answers at 21 seconds with the default 20-second timeout.
        return granted || usbManager.hasPermission(device)
    }

    /**
     * Writes [bytes] to the preferred BULK OUT endpoint of [device].
     * Runs synchronously — call this from a background thread.
     */
    fun write(device: UsbDevice, bytes: ByteArray): WriteResult {
        Log.i(TAG, "write() starting for ${device.deviceName} (VID=${device.vendorId}, PID=${device.productId}), ${bytes.size} bytes")

        // Check 1: Permission
        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "Step 1/4 permission check: DENIED for ${device.deviceName}")
            // bytesSent stays at the default -1 here and on every early return, which marks that
            // no transfer was attempted, unlike a transfer that sent 0 bytes.
            return WriteResult(false, "PERMISSION_DENIED", "USB permission denied for ${device.deviceName}. Use \"Pair USB Device\" again.", bytes.size, status = STATUS_PERMISSION_REQUIRED)
        }
        Log.i(TAG, "Step 1/4 permission check: GRANTED")

        // Check 2: Bulk OUT endpoint
        val epInfo = findBulkOutEndpoint(device)
            ?: run {
                Log.w(TAG, "Step 2/4 endpoint search: no BULK OUT endpoint found on ${device.deviceName}")
                // The status values follow the same order as computeStatus: no endpoint means only
                // Detected.
                return WriteResult(false, "NO_BULK_OUT_ENDPOINT", "No USB BULK OUT endpoint found on ${device.deviceName}. This device may not be a supported ESC/POS printer.", bytes.size, status = STATUS_DETECTED)
            }
        val (usbInterface, endpoint) = epInfo
        Log.i(TAG, "Step 2/4 endpoint search: found interface ${usbInterface.id} (class=${usbInterface.interfaceClass}) endpoint 0x${endpoint.address.toString(16)}")

        // openDevice returns null when the device cannot be opened; the status is Interface Found
        // because an endpoint was already located.
        val connection = usbManager.openDevice(device) ?: run {
            Log.w(TAG, "Unable to open USB device ${device.deviceName}")
            return WriteResult(false, "DEVICE_OPEN_FAILED", "Unable to open USB connection to ${device.deviceName}. Check that the printer is still plugged in.", bytes.size, status = STATUS_INTERFACE_FOUND)
        }

        try {
            // Check 3: claimInterface
            val claimed = connection.claimInterface(usbInterface, true)
            Log.i(TAG, "Step 3/4 claimInterface: ${if (claimed) "SUCCEEDED" else "FAILED"} for interface ${usbInterface.id}")
            if (!claimed) {
                return WriteResult(false, "INTERFACE_CLAIM_FAILED", "Failed to claim the USB printer interface on ${device.deviceName}. Another app or the system may be holding it.", bytes.size, status = STATUS_INTERFACE_FOUND)
            }
            try {
                var offset = 0
                var sent = 0
                var disconnected = false
                // Sends the data in chunks of at most 16 KiB: 40,000 bytes go out as 16,384,
                // 16,384 and 7,232. A non-positive return or a short count ends the loop without
                // retrying the rest, which leaves sent below bytes.size.
                while (offset < bytes.size && !disconnected) {
                    val chunk = minOf(16 * 1024, bytes.size - offset)
                    // Each chunk has a 5000 ms timeout; bulkTransfer returns the number of bytes
                    // transferred or a negative value on error.
                    val n = connection.bulkTransfer(endpoint, bytes, offset, chunk, 5000)
                    if (n <= 0) {
                        disconnected = true
                    } else {
                        sent += n
                        offset += n
                        if (n < chunk) disconnected = true
                    }
                }
                // Check 4: bulkTransfer result
                Log.i(TAG, "Step 4/4 bulkTransfer: sent $sent of ${bytes.size} bytes")
                // Success needs every requested byte sent; an empty array sends nothing and still
                // counts as success with 0 sent.
                return if (sent == bytes.size) {
                    WriteResult(true, "OK", "Sent $sent bytes successfully.", bytes.size, sent, status = STATUS_PRINT_SUCCESSFUL)
                } else {
                    WriteResult(false, "BULK_TRANSFER_FAILED", "USB bulkTransfer sent only $sent of ${bytes.size} bytes. The printer may be out of paper, powered off, or busy.", bytes.size, sent, status = STATUS_PRINT_FAILED)
                }
            } finally {
                // The interface is released here, before the outer finally closes the connection.
                connection.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            // Any exception from claiming, transferring or releasing ends up here and is reported
            // as a disconnect whatever its cause, with bytesSent left at -1 even if some chunks
            // went out.
            Log.w(TAG, "USB device disconnected during write to ${device.deviceName}", e)
            return WriteResult(false, "DEVICE_DISCONNECTED", "USB device disconnected during print: ${e.message}", bytes.size, status = STATUS_PRINT_FAILED)
        } finally {
            connection.close()
        }
    }

    /**
     * Outcome of write, serialized by toJson; status defaults from success, but write sets it
     * explicitly on every path.
     */
    data class WriteResult(
        val success: Boolean,
        val code: String,
        val message: String,
        val bytesRequested: Int = 0,
        val bytesSent: Int = -1,
        val status: String = if (success) STATUS_PRINT_SUCCESSFUL else STATUS_PRINT_FAILED,
    ) {
        fun toJson(): String = JSONObject().apply {
            put("success", success)
            put("code", code)
            put("message", message)
            put("bytesRequested", bytesRequested)
            put("bytesSent", bytesSent)
            put("status", status)
        }.toString()
    }

    /**
     * Returns a JSON string describing the device's USB configuration and whether
     * it has a usable BULK OUT endpoint and looks like a printer.
     */
    fun diagnose(device: UsbDevice): String {
        // Built in one pass: device fields, then each interface with all of its endpoints, then
        // the endpoint findBulkOutEndpoint selects and a live claim test.
        val root = JSONObject().apply {
            put("totalUsbDevicesDetected", listDevices().size)
            put("deviceName", device.deviceName)
            put("manufacturerName", device.manufacturerName ?: "")
            put("productName", device.productName ?: "")
            put("vendorId", device.vendorId)
            put("productId", device.productId)
            put("deviceClass", device.deviceClass)
            put("hasPermission", usbManager.hasPermission(device))
            put("interfaceCount", device.interfaceCount)
            val interfaces = JSONArray()
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                val eps = JSONArray()
                for (e in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(e)
                    eps.put(JSONObject().apply {
                        put("address", ep.address)
                        put("direction", if (ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT) "OUT" else "IN")
                        put("type", endpointTypeName(ep.type))
                        put("maxPacketSize", ep.maxPacketSize)
                    })
                }
                interfaces.put(JSONObject().apply {
                    put("interfaceId", iface.id)
                    put("index", i)
                    put("interfaceClass", iface.interfaceClass)
                    put("interfaceSubclass", iface.interfaceSubclass)
                    put("interfaceProtocol", iface.interfaceProtocol)
                    put("endpointCount", iface.endpointCount)
                    put("endpoints", eps)
                })
            }
            put("interfaces", interfaces)
            val printerEp = findBulkOutEndpoint(device)
            put("bulkOutFound", printerEp != null)
            if (printerEp != null) {
                // The index is -1 only if no interface of the device compares equal to the
                // selected one.
                val ifIdx = indexOfInterface(device, printerEp.first)
                put("selectedInterfaceIndex", ifIdx)
                put("selectedInterfaceClass", printerEp.first.interfaceClass)
                put("selectedEndpointAddress", printerEp.second.address)
            }
            // The claim test really opens the device and claims the interface, so it fails while
            // another holder owns the interface and takes it briefly while it runs.
            val claimResult = claimTest(device, printerEp?.first)
            put("claimTestResult", claimResult)
            put("status", computeStatus(device, printerEp != null, claimResult))
        }
        return root.toString()
    }

    /**
     * Determines the most accurate printer connection-status label from live USB
     * facts only. Never invents "Ready" or "Printing" — if we have not actually
     * written bytes, the most optimistic truthful state is "Interface Claimed".
     */
    private fun computeStatus(device: UsbDevice, hasBulkOut: Boolean, claimResult: String): String {
        // Permission is checked first, so a device with neither permission nor a bulk endpoint
        // reports Permission Required rather than Detected.
        if (!usbManager.hasPermission(device)) return STATUS_PERMISSION_REQUIRED
        if (!hasBulkOut) return STATUS_DETECTED
        if (claimResult == "CLAIMED") return STATUS_INTERFACE_CLAIMED
        return STATUS_INTERFACE_FOUND
    }

    /** Returns true if the printer interface of [device] can currently be claimed. */
    fun canClaim(device: UsbDevice): Boolean {
        val ep = findBulkOutEndpoint(device) ?: return false
        return claimTest(device, ep.first) == "CLAIMED"
    }

    /**
     * Attempts to claim the printer interface, then immediately releases it.
     * Returns "CLAIMED" on success, "FAILED" otherwise, or an explanatory
     * string if a precondition (permission / endpoint) is missing.
     */
    private fun claimTest(device: UsbDevice, iface: UsbInterface?): String {
        // The checks run in this order, so a device that lacks both an endpoint and permission
        // reports NOT_ATTEMPTED_NO_ENDPOINT.
        if (iface == null) return "NOT_ATTEMPTED_NO_ENDPOINT"
        if (!usbManager.hasPermission(device)) return "NOT_ATTEMPTED_NO_PERMISSION"
        val connection = usbManager.openDevice(device) ?: return "OPEN_FAILED"
        return try {
            val ok = connection.claimInterface(iface, true)
            // The interface is released only when the claim succeeded; the connection is closed in
            // finally either way.
            if (ok) connection.releaseInterface(iface)
            if (ok) "CLAIMED" else "FAILED"
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        } finally {
            connection.close()
        }
    }

    private fun indexOfInterface(device: UsbDevice, target: UsbInterface): Int {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i) == target) return i
        }
        return -1
    }

    /**
     * Maps the UsbConstants transfer types to the labels used in diagnose output.
     */
    private fun endpointTypeName(type: Int): String = when (type) {
        android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
        android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
        android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
        android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISOCHRONOUS"
        else -> "UNKNOWN"
    }

    private fun findBulkOutEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // Prefer a Printer-class interface (7); otherwise fall back to the first vendor-specific
        // interface with a BULK OUT endpoint, and only then to any other interface.
        var vendorFallback: Pair<UsbInterface, UsbEndpoint>? = null
        var fallback: Pair<UsbInterface, UsbEndpoint>? = null
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT &&
                    ep.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
                ) {
                    // A printer-class match returns at once, even if a vendor-specific interface
                    // came earlier: a vendor interface followed by a printer interface, both with
                    // bulk OUT, yields the printer pair.
                    if (iface.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER) {
                        return iface to ep
                    }
                    // Only the first match in each fallback category is kept; later ones are
                    // ignored.
                    if (iface.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC) {
                        if (vendorFallback == null) vendorFallback = iface to ep
                    } else if (fallback == null) {
                        fallback = iface to ep
                    }
                }
            }
        }
        return vendorFallback ?: fallback
    }

    companion object {
        private const val TAG = "UsbPrinterManager"
        /**
         * The PendingIntent and the receiver filter in requestPermission both use this action, so
         * they must match.
         */
        private const val ACTION_USB_PERMISSION = "co.misaro.betterpos.USB_PERMISSION"

        /**
         * Labels placed in the status field of write results and diagnose output.
         */
        const val STATUS_PERMISSION_REQUIRED = "Permission Required"
        const val STATUS_DETECTED = "Detected"
        const val STATUS_INTERFACE_FOUND = "Interface Found"
        const val STATUS_INTERFACE_CLAIMED = "Interface Claimed"
        const val STATUS_PERMISSION_GRANTED = "Permission Granted"
        const val STATUS_PRINTING = "Printing"
        const val STATUS_PRINT_SUCCESSFUL = "Print Successful"
        const val STATUS_PRINT_FAILED = "Print Failed"
        const val STATUS_READY = "Ready"
    }
}
