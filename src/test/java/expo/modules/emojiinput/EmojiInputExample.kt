package expo.modules.emojiinput

import android.graphics.Color
import android.view.inputmethod.EditorInfo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the host's part under Robolectric. It puts an input on screen through the module's
 * definition, sets its looks, inset and content with a PNG and a GIF, then types and sends, printing
 * each event as it arrives. `mvn test -Dtest=EmojiInputExample` runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner::class)
class EmojiInputExample {
  @Test
  fun run() {
    val host = Host { name, payload -> println("event $name $payload") }
    host.prop("fontSize", 18f)
    host.prop("textColor", Color.DKGRAY)
    host.prop("placeholder", "Message")
    host.prop("placeholderTextColor", Color.GRAY)
    host.prop("cursorColor", Color.BLUE)
    host.prop("maxLength", 200)
    host.call("setContentInset", 8f, 12f, 8f, 12f)
    host.call("setContent", "Hello \uFFFC and \uFFFC", listOf(image(6, resourceUri("emoji.png"), "[:001"), image(12, resourceUri("emoji.gif"), "[:002")), 0)
    // Glide loads the GIF on its own threads and posts back to the main looper.
    repeat(20) {
      host.idle()
      Thread.sleep(50)
    }
    val editText = host.view.editText
    println("shown: ${editText.text} (${editText.width}x${editText.height} px)")

    editText.setSelection(editText.length())
    host.type("!")
    editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
  }
}
