/*
 * Runs one command against the plugin's shared connection fields and answers its Invoke. Kind 0
 * powers off, closes and resolves, and kind 1 sends the APDU in a frame on bulk OUT and resolves
 * the data of the bulk IN reply as hex. Kinds 2 and 3 report the readers and the connection state.
 */
package usb

import android.util.Log
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.melvalio.smartcard.SmartcardPlugin
import com.melvalio.smartcard.TransmitArgs
import org.json.JSONArray
import java.nio.ByteBuffer
import java.nio.ByteOrder

// The commands that run on plugin.executor; kind selects which one.
class PluginCommandTask(val plugin: SmartcardPlugin, val invoke: Invoke, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { // disconnect
                plugin.powerOff()
                close(plugin)
                invoke.resolve()
            }
            1 -> transmit()
            2 -> { // listReaders, named as connect matches them
                val readers = JSONArray()
                for (dev in plugin.usbManager.deviceList.values) {
                    // A nameless reader is listed by its path, such as /dev/bus/usb/001/002.
                    readers.put(if (dev.productName != null) dev.productName else dev.deviceName)
                }
                invoke.resolve(JSObject().apply { put("readers", readers) })
            }
            3 -> invoke.resolve(JSObject().apply { put("connected", plugin.connection != null) })
        }
    }

    private fun transmit() {
        val conn = plugin.connection
        // The connection is checked before parsing, so with no connection even a malformed apdu
        // gives Not connected.
        if (conn == null) {
            invoke.reject("Not connected")
            return
        }
        try {
            val apdu = invoke.parseArgs(TransmitArgs::class.java).apdu
            // Two hex digits make one byte: 00A4 gives 0x00 and 0xA4. An odd last digit is
            // dropped, and a non-hex digit throws, which is rejected below.
            val frame = plugin.buildFrame(ByteArray(apdu.length / 2) { apdu.substring(2 * it, 2 * it + 2).toInt(16).toByte() })
            val sent = conn.bulkTransfer(plugin.outEndpoint, frame, frame.size, 3000)
            if (sent < 0) {
                invoke.reject("Transmit send failed: $sent")
                return
            }
            val response = ByteArray(512)
            val received = conn.bulkTransfer(plugin.inEndpoint, response, response.size, 5000)
            // replyError's message gets the Transmit prefix, as in Transmit failed: status=66,
            // error=254 when the card is pulled.
            val problem = plugin.replyError(response, received)
            if (problem != null) {
                invoke.reject("Transmit $problem")
                return
            }
            // Bytes 1 to 4 hold the data length, little-endian, and the data follows the 10-byte
            // header: length 2 with 90 00 gives 9000.
            val length = ByteBuffer.wrap(response, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val hex = response.copyOfRange(10, 10 + length).joinToString("") { "%02X".format(it) }
            invoke.resolve(JSObject().apply { put("response", hex) })
        } catch (e: Exception) {
            // Any exception, a length past the buffer included, rejects with its message.
            Log.e("SmartcardPlugin", "Transmit error", e)
            invoke.reject("Transmit error: ${e.message}")
        }
    }

    companion object {
        /** Releases the interface, closes the connection and clears it: disconnect, detach and a failed connect end here. */
        fun close(plugin: SmartcardPlugin) {
            // With no connection, close only nulls the fields.
            plugin.connection?.releaseInterface(plugin.usbInterface)
            plugin.connection?.close()
            plugin.connection = null
            plugin.usbInterface = null
            plugin.inEndpoint = null
            plugin.outEndpoint = null
            plugin.device = null
        }
    }
}
