/*
 * Exposes Tauri commands that drive a USB smart-card reader through CCID messages sent over bulk
 * transfers. connect finds the reader by product name or device-list key. With permission already
 * granted, it runs completeConnectionSync on the executor; otherwise it stores the Invoke in
 * pendingInvoke and asks the user, and the receiver built with 1 listens for that answer.
 * completeConnectionSync resets and then fills the shared fields (connection, usbInterface, both
 * endpoints, sequence), which powerOn, powerOff and PluginCommandTask read. Tasks on the
 * single-thread executor run one at a time, so their transfers do not interleave.
 */
package com.melvalio.smartcard

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

import usb.PluginCommandTask
import usb.UsbEventReceiver

@TauriPlugin
class SmartcardPlugin(val activity: Activity) : Plugin(activity) {
    val usbManager: UsbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    
    /**
     * Connection, interface and both endpoints are cleared at the start of each
     * completeConnectionSync and set again by it; powerOn and powerOff return early unless
     * connection and both endpoints are non-null.
     */
    var connection: UsbDeviceConnection? = null
    var usbInterface: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null
    /**
     * Post-incremented by powerOff, powerOn and buildFrame, and reset to 0 on each new connection;
     * as a Byte it wraps from 127 to -128, so the bSeq byte sent cycles through all 256 values.
     */
    var sequence: Byte = 0 // CCID sequence number
    var device: UsbDevice? = null // Connected device
    /**
     * Set only when permission has to be requested, because connect then returns without answering
     * the Invoke.
     */
    var pendingInvoke: Invoke? = null // Store pending connect call
    
    /**
     * Action of both the permission PendingIntent and the permission receiver's filter; the Intent
     * is limited to this package.
     */
    val ACTION_USB_PERMISSION = "com.melvalio.smartcard.USB_PERMISSION"
    /**
     * Tasks queued here run one after another, so a transmit waits for any power-on retries
     * already running.
     */
    val executor = Executors.newSingleThreadExecutor() // Single background thread for all USB operations
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // USB Permission Receiver
    val usbPermissionReceiver = UsbEventReceiver(1, this)
    // USB Detach Receiver
    val usbDetachReceiver = UsbEventReceiver(0, this)
    
    /**
     * Both receivers are registered here and the same two objects are unregistered in onDestroy,
     * so they must not be replaced in between.
     */
    override fun load(webView: WebView) {
        Log.d("SmartcardPlugin", "Plugin loaded")
        
        // Register receivers; API 33+ passes RECEIVER_NOT_EXPORTED
        val permissionFilter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbPermissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(usbPermissionReceiver, permissionFilter)
        }
        
        val detachFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbDetachReceiver, detachFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(usbDetachReceiver, detachFilter)
        }
        
        Log.d("SmartcardPlugin", "Receivers registered for USB permission and disconnect events")
    }
    
    override fun onDestroy() {
        activity.unregisterReceiver(usbPermissionReceiver)
        activity.unregisterReceiver(usbDetachReceiver)
    }
    
    /**
     * Runs on the executor thread. It reaches, in order: cleanup, interface choice, open, claim,
     * endpoint search and power-on, and each exit path resolves or rejects invoke.
     */
    fun completeConnectionSync(device: UsbDevice, invoke: Invoke) {
        Log.d("SmartcardPlugin", "completeConnectionSync starting")
        try {
            // Close any existing connection first
            try {
                // Release or close errors are only logged, so a failing old connection does not
                // stop the new one; the fields are cleared afterwards in any case.
                connection?.releaseInterface(usbInterface)
                connection?.close()
            } catch (e: Exception) {
                Log.w("SmartcardPlugin", "Cleanup warning: ${e.message}")
            }
            connection = null
            usbInterface = null
            inEndpoint = null
            outEndpoint = null
            sequence = 0
            
            // Find CCID interface (class 11)
            var iface: UsbInterface? = null
            // Takes the first interface of class USB_CLASS_CSCID (11); if two interfaces have that
            // class, the lower index wins.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                Log.d("SmartcardPlugin", "Interface $i: class=${intf.interfaceClass}")
                if (intf.interfaceClass == UsbConstants.USB_CLASS_CSCID) {
                    iface = intf
                    break
                }
            }
            
            // Fallback: use first interface if class not matched
            if (iface == null && device.interfaceCount > 0) {
                iface = device.getInterface(0)
                Log.d("SmartcardPlugin", "Using fallback interface 0")
            }
            
            if (iface == null) {
                Log.e("SmartcardPlugin", "No suitable interface found")
                invoke.reject("No suitable interface found")
                return
            }
            
            Log.d("SmartcardPlugin", "Opening device connection")
            // Open connection
            val conn = usbManager.openDevice(device)
            if (conn == null) {
                Log.e("SmartcardPlugin", "Failed to open device connection")
                invoke.reject("Failed to open device connection")
                return
            }
            
            Log.d("SmartcardPlugin", "Claiming interface")
            // Claim interface with force=true
            val claimed = conn.claimInterface(iface, true)
            if (!claimed) {
                conn.close()
                Log.e("SmartcardPlugin", "Failed to claim interface")
                invoke.reject("Failed to claim interface")
                return
            }
            
            // State is stored before the endpoint check, so a failure below hands
            // PluginCommandTask.close a plugin that already holds this connection.
            connection = conn
            usbInterface = iface
            this.device = device
            
            // Find bulk endpoints
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                Log.d("SmartcardPlugin", "Endpoint $i: type=${ep.type}, direction=${ep.direction}")
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.direction == UsbConstants.USB_DIR_IN) {
                        inEndpoint = ep
                        Log.d("SmartcardPlugin", "Found IN endpoint")
                    }
                    if (ep.direction == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = ep
                        Log.d("SmartcardPlugin", "Found OUT endpoint")
                    }
                }
            }
            
            if (inEndpoint == null || outEndpoint == null) {
                Log.e("SmartcardPlugin", "Missing endpoints: in=$inEndpoint, out=$outEndpoint")
                PluginCommandTask.close(this)
                invoke.reject("Missing bulk endpoints")
                return
            }
            
            // Power On with retry logic
            Log.d("SmartcardPlugin", "Attempting to power on card")
            var powered = false
            // Each try runs powerOn, which itself powers off and waits 100 ms, then sleeps 500 ms
            // even after the third try, so a full failure spends 3 × (100 + 500) = 1.8 s sleeping,
            // plus any transfer timeouts.
            for (attempt in 1..3) {
                Log.d("SmartcardPlugin", "Power on attempt $attempt")
                powered = powerOn()
                if (powered) {
                    Log.i("SmartcardPlugin", "Connection successful")
                    invoke.resolve()
                    return
                }
                Thread.sleep(500) // Wait before retry
            }
            
            Log.e("SmartcardPlugin", "Failed to power on card after 3 attempts")
            PluginCommandTask.close(this)
            invoke.reject("Failed to power on card. Please ensure card is inserted properly.")
        } catch (e: Exception) {
            Log.e("SmartcardPlugin", "Connection error", e)
            invoke.reject("Connection error: ${e.message}")
        }
    }
    
    /**
     * Sends a 10-byte PC_to_RDR_IccPowerOff header with zero length and slot 0, then reads and
     * discards the reply if the send worked. Failures are only logged, and each call uses up a
     * sequence number even when the send fails.
     */
    fun powerOff() {
        if (connection == null || outEndpoint == null || inEndpoint == null) return
        
        try {
            val header = ByteArray(10)
            header[0] = 0x63 // PC_to_RDR_IccPowerOff
            header[6] = sequence++
            
            val sent = connection!!.bulkTransfer(outEndpoint, header, header.size, 2000)
            if (sent >= 0) {
                val response = ByteArray(512)
                connection!!.bulkTransfer(inEndpoint, response, response.size, 2000)
            }
        } catch (e: Exception) {
            Log.e("SmartcardPlugin", "PowerOff failed", e)
        }
    }
    
    /**
     * The argument may be either a product name or a device-list key; the scan runs on the calling
     * thread before any USB work is queued.
     */
    @Command
    fun connect(invoke: Invoke) {
        Log.d("SmartcardPlugin", "connect called")
        val args = invoke.parseArgs(ConnectArgs::class.java)
        val targetReader = args.reader
        
        Log.d("SmartcardPlugin", "Target reader: $targetReader")
        
        // Quick synchronous scan to find device
        var targetDevice: UsbDevice? = null
        for (dev in usbManager.deviceList.values) {
            // A device with no product name is compared by its device name instead.
            val name = if (dev.productName != null) dev.productName else dev.deviceName
            Log.d("SmartcardPlugin", "Checking device: $name")
            if (name == targetReader) {
                targetDevice = dev
                break
            }
        }
        
        // Fall back to lookup by device name
        if (targetDevice == null) {
            // deviceList is keyed by device name, so this finds a reader whose product name
            // differs from the argument.
            targetDevice = usbManager.deviceList[targetReader]
        }
        
        if (targetDevice == null) {
            Log.e("SmartcardPlugin", "Device not found: $targetReader")
            invoke.reject("Device not found: $targetReader")
            return
        }
        
        Log.d("SmartcardPlugin", "Device found: ${targetDevice.deviceName}")
        
        // With permission, invoke is answered from the executor; without it, connect returns with
        // invoke still open.
        if (usbManager.hasPermission(targetDevice)) {
            Log.d("SmartcardPlugin", "Already have permission, connecting directly")
            // Already have permission - run connection on background thread
            executor.execute { completeConnectionSync(targetDevice, invoke) }
        } else {
            Log.d("SmartcardPlugin", "Requesting USB permission")
            // Request permission - store invoke for later resolution
            pendingInvoke = invoke
            // FLAG_MUTABLE is set because the system adds the device and the grant result as
            // extras when it fires this intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val intent = Intent(ACTION_USB_PERMISSION).apply {
                setPackage(activity.packageName)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request
            // and updates its extras.
            val permissionIntent = PendingIntent.getBroadcast(activity, 0, intent, flags)
            usbManager.requestPermission(targetDevice, permissionIntent)
            Log.d("SmartcardPlugin", "Permission request sent, waiting for user response")
        }
    }
    
    /**
     * Cycles power: powerOff, a 100 ms wait, then a PC_to_RDR_IccPowerOn header, allowing 3 s to
     * send and 5 s to read. Returns true only when replyError finds nothing wrong; the ATR bytes
     * stay in the local buffer and are not kept.
     */
    fun powerOn(): Boolean {
        if (connection == null || outEndpoint == null || inEndpoint == null) {
            Log.e("SmartcardPlugin", "PowerOn: connection not ready")
            return false
        }

        try {
            powerOff()
            Thread.sleep(100)

            // Build PC_to_RDR_IccPowerOn message
            val header = ByteArray(10)
            header[0] = 0x62 // PC_to_RDR_IccPowerOn
            // All other header bytes stay 0, which gives zero data length and slot 0.
            header[6] = sequence++

            // Send command
            Log.d("SmartcardPlugin", "Sending PowerOn command")
            val sent = connection!!.bulkTransfer(outEndpoint, header, header.size, 3000)
            if (sent < 0) {
                Log.e("SmartcardPlugin", "PowerOn send failed: $sent")
                return false
            }

            // Read response
            val response = ByteArray(512)
            Log.d("SmartcardPlugin", "Reading PowerOn response")
            val received = connection!!.bulkTransfer(inEndpoint, response, response.size, 5000)

            val problem = replyError(response, received)
            if (problem != null) {
                Log.e("SmartcardPlugin", "PowerOn $problem")
                return false
            }

            // dwLength is stored little-endian in bytes 1 to 4 of the reply; for example, bytes 13
            // 00 00 00 give an ATR length of 19.
            val atrLength = ByteBuffer.wrap(response, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
            Log.i("SmartcardPlugin", "PowerOn success, ATR length: $atrLength")
            return true
        } catch (e: Exception) {
            Log.e("SmartcardPlugin", "PowerOn exception", e)
            return false
        }
    }
    
    /**
     * Checks a reply read from the IN endpoint. Returns what is wrong with it, or null when it is a
     * good RDR_to_PC_DataBlock.
     */
    fun replyError(response: ByteArray, received: Int): String? {
        // Ten bytes is the CCID header size; the negative count that bulkTransfer returns on
        // failure also ends up here.
        if (received < 10) return "read too short: $received"

        // 0x80 is RDR_to_PC_DataBlock, the reply that carries the ATR or the card's answer.
        val type = response[0].toInt() and 0xFF
        if (type != 0x80) return "unexpected response type: $type"

        // Byte 7 is bStatus and byte 8 is bError, and only bit 0x40 of bStatus is tested. A status
        // of 0x41 (65) fails, while 0x00 or 0x80 passes even when the error byte is non-zero.
        val status = response[7].toInt() and 0xFF
        val error = response[8].toInt() and 0xFF

        if ((status and 0x40) != 0) return "failed: status=$status, error=$error"
        return null
    }
    
    @Command
    fun disconnect(invoke: Invoke) {
        Log.d("SmartcardPlugin", "disconnect called")
        // Queued on the executor, so it waits until any connection attempt in progress finishes.
        executor.execute(PluginCommandTask(this, invoke, 0))
    }
    
    // Wrap a payload in a CCID PC_to_RDR_XfrBlock frame
    fun buildFrame(payload: ByteArray): ByteArray {
        // 10-byte header + payload
        val frame = ByteBuffer.allocate(10 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        
        // Little-endian order gives dwLength and wLevelParameter the CCID byte order. A 5-byte
        // payload yields 6F 05 00 00 00 00 seq 00 00 00 and then the payload, 15 bytes in all, and
        // each call advances sequence.
        frame.put(0x6F.toByte())                            // bMessageType
        frame.putInt(payload.size)                          // dwLength
        frame.put(0.toByte())                               // bSlot
        frame.put(sequence++)                               // bSeq
        frame.put(0.toByte())                               // bBWI
        frame.putShort(0.toShort())                         // wLevelParameter
        frame.put(payload)                                  // payload
        
        return frame.array()
    }
    
    @Command
    fun transmit(invoke: Invoke) {
        // These command methods differ only in the kind number given to PluginCommandTask; each
        // returns at once and leaves invoke to the queued task.
        executor.execute(PluginCommandTask(this, invoke, 1))
    }
    
    @Command
    fun isConnected(invoke: Invoke) {
        executor.execute(PluginCommandTask(this, invoke, 3))
    }
    
    @Command
    fun listReaders(invoke: Invoke) {
        Log.d("SmartcardPlugin", "listReaders called")
        executor.execute(PluginCommandTask(this, invoke, 2))
    }
}
