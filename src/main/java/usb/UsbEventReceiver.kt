/*
 * Both kinds take the device from EXTRA_DEVICE. The detach kind runs its check on the plugin's
 * executor. The permission kind takes and clears the pending connect call, then finishes it on the
 * executor if granted or rejects it at once.
 */
package usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.melvalio.smartcard.SmartcardPlugin

// The plugin's USB broadcasts; kind 0 is the detach receiver, 1 the permission receiver.
class UsbEventReceiver(val kind: Int, val plugin: SmartcardPlugin) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        when (kind) {
            0 -> plugin.executor.execute {
                // Only the connected device's detach matters; it is gone, so no power-off.
                if (device != null && device.deviceName == plugin.device?.deviceName) {
                    Log.d("SmartcardPlugin", "Connected device detached")
                    PluginCommandTask.close(plugin)
                }
            }
            1 -> {
                // The call is cleared before answering, so a second broadcast finds nothing and
                // returns.
                val invoke = plugin.pendingInvoke ?: return
                plugin.pendingInvoke = null
                // A missing device or grant extra counts as denied.
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    plugin.executor.execute { plugin.completeConnectionSync(device, invoke) }
                } else {
                    invoke.reject("USB permission denied")
                }
            }
        }
    }
}
