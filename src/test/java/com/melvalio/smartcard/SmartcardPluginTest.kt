/*
 * Drives SmartcardPlugin as Tauri would, with CcidReader objects as the hardware and the
 * UsbManager's shadow as the permission dialog. Each test loads a new plugin, and every command
 * goes through call(), which invokes the method by reflection. call() returns the text that the
 * Invoke answer function received, so assertions compare strings such as resolve {...} and reject
 * .... The user's part, such as answering the dialog, runs after the call starts and before the
 * last looper run.
 */
package com.melvalio.smartcard

import android.os.Looper
import android.webkit.WebView
import app.tauri.plugin.Invoke
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.usb.CcidReader
import stubs.usb.ShadowPermissionDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SmartcardPluginTest {
    private lateinit var plugin: SmartcardPlugin
    private lateinit var dialog: ShadowPermissionDialog

    @Before
    fun load() {
        val activity = Robolectric.buildActivity(f.h::class.java).setup().get()
        plugin = SmartcardPlugin(activity)
        plugin.load(WebView(activity))
        // The cast fails unless ShadowPermissionDialog is the shadow in use for UsbManager.
        dialog = Shadow.extract(plugin.usbManager)
    }

    /** Invokes a command as Tauri does; then does the user's part, if any, and returns the answer. */
    private fun call(command: String, args: String = "{}", then: () -> Unit = {}): String {
        val answers = LinkedBlockingQueue<String>()
        shadowOf(Looper.getMainLooper()).idle() // Broadcasts sent before the call reach the plugin first.
        // getMethod needs a public method that takes one Invoke; unlike TauriHost, @Command is not
        // checked.
        plugin.javaClass.getMethod(command, Invoke::class.java).invoke(plugin, Invoke(args) { answers.add(it) })
        then()
        shadowOf(Looper.getMainLooper()).idle()
        // A call that never answers holds the test for the full ten seconds.
        return answers.poll(10, TimeUnit.SECONDS)
    }

    private fun attachWithPermission(name: String, card: Boolean = true) =
        CcidReader(name, card).attach().also { plugin.usbManager.grantPermission(it.device) }

    @Test
    fun listReadersNamesEachDeviceByProductOrDeviceName() {
        CcidReader("Reader-A").attach()
        // With no product name, this reader is listed by its device path.
        val nameless = CcidReader(null).attach()
        val readers = JSONObject(call("listReaders").removePrefix("resolve ")).getJSONArray("readers")
        assertEquals(setOf("Reader-A", nameless.device.deviceName), (0 until readers.length()).map(readers::getString).toSet())
    }

    @Test
    fun connectTransmitAndDisconnect() {
        val reader = attachWithPermission("Reader-A")
        assertEquals("resolve {}", call("connect", """{"reader":"${reader.device.deviceName}"}"""))
        // SELECT by name with Lc 06 and the reader's AID F00102030405 gives 9000; the next call
        // names A0B0 instead and gets 6A82.
        assertEquals("""resolve {"response":"9000"}""", call("transmit", """{"apdu":"00A4040006F00102030405"}"""))
        assertEquals("""resolve {"response":"6A82"}""", call("transmit", """{"apdu":"00A4040002A0B0"}"""))
        assertEquals("""resolve {"connected":true}""", call("isConnected"))
        assertEquals("resolve {}", call("disconnect"))
        assertEquals("""resolve {"connected":false}""", call("isConnected"))
    }

    @Test
    fun connectAsksPermissionAndTakesTheAnswer() {
        CcidReader("Reader-A").attach()
        CcidReader("Reader-B").attach()
        // Neither reader has permission yet, so each connect waits until the lambda answers the
        // dialog.
        assertEquals("resolve {}", call("connect", """{"reader":"Reader-A"}""") { dialog.answer(true) })
        assertEquals("reject USB permission denied", call("connect", """{"reader":"Reader-B"}""") { dialog.answer(false) })
    }

    @Test
    fun detachOfTheConnectedReaderClosesTheConnection() {
        val reader = attachWithPermission("Reader-A")
        val other = attachWithPermission("Reader-B")
        call("connect", """{"reader":"Reader-A"}""")
        // Another reader's detach leaves the connection open; only the connected reader's detach
        // closes it.
        other.detach()
        assertEquals("""resolve {"connected":true}""", call("isConnected"))
        reader.detach()
        assertEquals("""resolve {"connected":false}""", call("isConnected"))
        plugin.onDestroy()
        // onDestroy must leave no UsbEventReceiver registered with the application.
        assertTrue(shadowOf(plugin.activity.application).registeredReceivers.none { it.broadcastReceiver is usb.UsbEventReceiver })
    }

    @Test
    fun failuresReject() {
        assertEquals("reject Device not found: Reader-X", call("connect", """{"reader":"Reader-X"}"""))
        assertEquals("reject Not connected", call("transmit", """{"apdu":"00A4040002A0B0"}"""))
        val reader = attachWithPermission("Reader-A", card = false)
        assertEquals("reject Failed to power on card. Please ensure card is inserted properly.",
            call("connect", """{"reader":"Reader-A"}"""))
        // A failed power-on leaves nothing connected.
        assertEquals("""resolve {"connected":false}""", call("isConnected"))
        reader.card = true
        call("connect", """{"reader":"Reader-A"}""")
        reader.card = false // pulled out: the reader answers with a CCID error status
        // 66 and 254 are the reader's status byte 0x42 and error byte 0xFE in decimal.
        assertEquals("reject Transmit failed: status=66, error=254", call("transmit", """{"apdu":"00A4040002A0B0"}"""))
    }
}
