// Stand-in for a USB CCID smart-card reader and its card (no USB device exists under Robolectric):
// it answers IccPowerOn, IccPowerOff and XfrBlock, and its card answers SELECT by name.
package stubs.usb

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CcidReader(name: String?, var card: Boolean = true) {
    val device: UsbDevice
    val replies = ArrayDeque<ByteArray>()

    init {
        val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CSCID, 0, 0)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))) // bulk OUT, bulk IN
        val config = UsbConfiguration(1, null, 0x80, 50)
        config.setInterfaces(arrayOf(iface))
        device = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(++count), 0, 0, 0, 0, 0, null, name, "1.0",
            arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    /** Plugs the reader in, without permission yet. */
    fun attach(): CcidReader {
        attached[device.deviceName] = this
        Shadow.extract<ShadowUsbManager>(usbManager()).addOrUpdateUsbDevice(device, false)
        return this
    }

    /** Pulls the reader out: the system forgets it and broadcasts the detach. */
    fun detach() {
        attached.remove(device.deviceName)
        Shadow.extract<ShadowUsbManager>(usbManager()).removeUsbDevice(device)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Takes one frame from the bulk OUT endpoint and queues the reader's answer for bulk IN. */
    fun write(frame: ByteArray) {
        val data = frame.copyOfRange(10, 10 + ByteBuffer.wrap(frame, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        val type = frame[0].toInt()
        // Every frame type but 0x62 and 0x63 is answered as an XfrBlock here, whereas a CCID
        // reader fails commands it does not support.
        replies.add(when {
            type == 0x63 -> reply(0x81, frame, if (card) 1 else 2, 0, ByteArray(0)) // SlotStatus: card inactive, or none
            !card -> reply(0x80, frame, 0x42, 0xFE, ByteArray(0)) // failed: no ICC present
            type == 0x62 -> reply(0x80, frame, 0, 0, ATR)
            else -> reply(0x80, frame, 0, 0, answer(data)) // XfrBlock
        })
    }

    private fun reply(type: Int, request: ByteArray, status: Int, error: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(10 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(type.toByte()).putInt(data.size)
            .put(0).put(request[6]).put(status.toByte()).put(error.toByte()).put(0).put(data).array()

    /** The card: SELECT by name (INS A4, P1 04) of its AID is 9000, of anything else 6A82; other INS 6D00. */
    private fun answer(apdu: ByteArray): ByteArray = when {
        apdu[1] != 0xA4.toByte() -> byteArrayOf(0x6D, 0x00)
        apdu[2].toInt() == 4 && apdu.copyOfRange(5, 5 + apdu[4]).contentEquals(AID) -> byteArrayOf(0x90.toByte(), 0x00)
        else -> byteArrayOf(0x6A, 0x82.toByte())
    }

    companion object {
        val ATR = byteArrayOf(0x3B, 0x80.toByte(), 0x80.toByte(), 0x01, 0x01)
        val AID = byteArrayOf(0xF0.toByte(), 0x01, 0x02, 0x03, 0x04, 0x05)
        val attached = mutableMapOf<String, CcidReader>()
        private var count = 0

        private fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
    }
}
