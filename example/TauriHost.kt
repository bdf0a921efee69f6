// The start: plays the Tauri host under Robolectric. It loads SmartcardPlugin into an f.h activity, then
// runs the session file named by -Dsession, one step a line (README), printing each call's answer.
import android.os.Looper
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import com.melvalio.smartcard.SmartcardPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.usb.CcidReader
import stubs.usb.ShadowPermissionDialog
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TauriHost {
    @Test
    fun run() {
        // setup() runs the activity through create, start and resume before the plugin is built on
        // it.
        val activity = Robolectric.buildActivity(f.h::class.java).setup().get()
        val plugin = SmartcardPlugin(activity)
        plugin.load(WebView(activity))
        // Grant and deny answer this dialog's pending request; with none pending they do nothing.
        val dialog = Shadow.extract<ShadowPermissionDialog>(plugin.usbManager)
        // Readers are keyed by their attach name, and a detach that names a reader never attached
        // throws at the !!.
        val readers = mutableMapOf<String, CcidReader>()
        val open = AtomicInteger()
        for (line in File(System.getProperty("session")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            // limit = 2 keeps JSON arguments whole: connect {"reader": "Reader-A"} splits into
            // connect and the full object.
            val words = line.split(" ", limit = 2)
            val rest = words.getOrElse(1) { "" }
            // attach Reader-B nocard attaches a reader without a card, and a step word that
            // matches no method makes first throw.
            when (words[0]) {
                "attach" -> rest.split(" ").let { readers[it[0]] = CcidReader(it[0], it.getOrNull(1) != "nocard").attach() }
                "detach" -> readers.remove(rest)!!.detach()
                "grant", "deny" -> dialog.answer(words[0] == "grant")
                else -> {
                    // Tauri routes the call to the @Command method of that name.
                    val command = plugin.javaClass.methods.first { it.name == words[0] && it.isAnnotationPresent(Command::class.java) }
                    // The call is counted before invoking, since its answer can come inside invoke
                    // itself.
                    open.incrementAndGet()
                    command.invoke(plugin, Invoke(rest.ifEmpty { "{}" }) {
                        println("${words[0]}: $it")
                        open.decrementAndGet()
                    })
                }
            }
            // Delivers the broadcasts and other main-looper work that this step queued.
            shadowOf(Looper.getMainLooper()).idle()
            // Waits for the answers, but not for a call that waits on the permission dialog.
            val until = System.currentTimeMillis() + 10_000
            // A call still open after 10 s is abandoned, and its answer may print during a later
            // step.
            while (open.get() > 0 && dialog.device == null && System.currentTimeMillis() < until) Thread.sleep(10)
        }
        plugin.onDestroy() // The session's end destroys the activity.
    }
}
