package co.misaro.betterpos.ui

import android.hardware.usb.UsbDevice
import android.util.Base64
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the WebView for USB and network printing.
 */
class UsbPrinterBridge(
    private val manager: UsbPrinterManager,
    private val networkManager: NetworkPrinterManager = NetworkPrinterManager(),
) {

    /**
     * Returns a JSON array of connected USB devices with their ids, names,
     * current permission state and whether they look like a printer.
     */
    @JavascriptInterface
    fun listDevices(): String {
        val arr = JSONArray()
        for (device in manager.listDevices()) {
            arr.put(
                JSONObject().apply {
                    put("vendorId", device.vendorId)
                    put("productId", device.productId)
                    put("deviceName", device.deviceName)
                    put("productName", device.productName ?: "")
                    put("hasPermission", manager.hasPermission(device))
                    put("looksLikePrinter", manager.looksLikePrinter(device))
                }
            )
        }
        return arr.toString()
    }

    /**
     * Request USB permission for the device. Returns false if the device
     * isn't connected.
     */
    @JavascriptInterface
    fun requestPermission(vendorId: Int, productId: Int): Boolean {
        val device = manager.findDevice(vendorId, productId) ?: return false
        return manager.requestPermission(device)
    }

    @JavascriptInterface
    fun hasPermission(vendorId: Int, productId: Int): Boolean {
        val device = manager.findDevice(vendorId, productId) ?: return false
        return manager.hasPermission(device)
    }

    /**
     * Reports whether the device can be claimed. Returns false if the
     * device isn't connected.
     */
    @JavascriptInterface
    fun canClaim(vendorId: Int, productId: Int): Boolean {
        val device = manager.findDevice(vendorId, productId) ?: return false
        return manager.canClaim(device)
    }

    /**
     * Write bytes (base64-encoded) to the target printer.
     * Returns a JSON WriteResult — see UsbPrinterManager.WriteResult for
     * the structure.
     */
    @JavascriptInterface
    fun write(vendorId: Int, productId: Int, base64Bytes: String): String {
        val device = manager.findDevice(vendorId, productId)
            ?: return UsbPrinterManager.WriteResult(
                success = false,
                code = "DEVICE_NOT_FOUND",
                message = "USB printer (VID=$vendorId, PID=$productId) is no longer connected."
            ).toJson()

        val rawBytes = Base64.decode(base64Bytes, Base64.NO_WRAP)
        return manager.write(device, rawBytes).toJson()
    }

    /**
     * Returns the USB manager's JSON diagnostics for the device, or a
     * `deviceFound: false` object if the device isn't connected.
     */
    @JavascriptInterface
    fun diagnose(vendorId: Int, productId: Int): String {
        val device = manager.findDevice(vendorId, productId)
        if (device == null) {
            return JSONObject().apply {
                put("deviceFound", false)
                put("vendorId", vendorId)
                put("productId", productId)
            }.toString()
        }
        return manager.diagnose(device)
    }

    /**
     * Send bytes (base64) to a network printer at `ip:port`.
     * Returns the JSON result of [NetworkPrinterManager.write].
     */
    @JavascriptInterface
    fun networkWrite(ip: String, port: Int, base64Bytes: String, timeoutMs: Int): String {
        val rawBytes = Base64.decode(base64Bytes, Base64.NO_WRAP)
        return networkManager.write(ip, port, rawBytes, timeoutMs).toJson()
    }

    /**
     * Verifies that the printer at `ip:port` is network-reachable.
     * Returns the JSON result of [NetworkPrinterManager.testConnection].
     */
    @JavascriptInterface
    fun networkTestConnection(ip: String, port: Int, timeoutMs: Int): String {
        return networkManager.testConnection(ip, port, timeoutMs).toJson()
    }

    /**
     * Always true: tells the frontend the bridge is available.
     */
    @JavascriptInterface
    fun isSupported(): Boolean = true
}
