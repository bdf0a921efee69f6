// Stand-in for the USB connection to a CcidReader: bulk OUT hands the frame to the reader, bulk IN
// takes its next reply (-1, as a timeout, when there is none).
package stubs.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowCcidConnection {
    @RealObject
    lateinit var real: UsbDeviceConnection

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    /**
     * The timeout is ignored: with no reply queued this returns -1 at once, whereas Android's
     * bulkTransfer waits out the timeout.
     */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val reader = CcidReader.attached[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName] ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            reader.write(buffer.copyOf(length))
            return length
        }
        val reply = reader.replies.removeFirstOrNull() ?: return -1
        reply.copyInto(buffer)
        return reply.size
    }
}
