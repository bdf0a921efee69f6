// Stand-in for the system's USB permission dialog: requestPermission keeps the request until answer().
package stubs.usb

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowPermissionDialog : ShadowUsbManager() {
    var device: UsbDevice? = null
    private var intent: PendingIntent? = null

    /**
     * Android answers at once when permission is already held; this stub always waits for
     * answer().
     */
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        this.device = device
        this.intent = intent
    }

    /** The user's answer: grants the permission when granted, and sends the request's PendingIntent. */
    fun answer(granted: Boolean) {
        val device = device ?: return
        this.device = null
        if (granted) grantPermission(device)
        intent!!.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
