/*
 * Robolectric tests that drive EmojiInputView only through the host, as JS would: props, view
 * functions and typed text go in, and recorded events come out. Each test gets a Host that puts
 * the view on screen in an activity, so layout and the main looper really run, and idle() drains
 * posted work. The xhdpi qualifier fixes density at 2, which every pixel assertion depends on.
 * Images use bundled resources where decoding matters and bare names such as a.png where only
 * text, positions and codes are checked.
 */
package expo.modules.emojiinput

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.load.resource.gif.GifDrawable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class EmojiInputViewTest {
  /**
   * JUnit builds a new instance for each test method, so each test starts with a fresh Host and an
   * empty event list.
   */
  private val host = Host()
  private val editText = host.view.editText

  /**
   * Returns the image spans found anywhere in the current text.
   */
  private fun spans() = editText.text!!.getSpans(0, editText.length(), EmojiImageSpan::class.java)

  @Test
  fun contentFromJsGivesSizedSpansAndOneGifOverlay() {
    // The first image takes the default size of 20 dp and the second is set to 12 dp.
    host.call("setContent", "a\uFFFCb\uFFFC", listOf(image(1, resourceUri("emoji.png"), "[:001"), image(3, resourceUri("emoji.gif"), "[:002", 12.0)), 0)
    editText.setSelection(4)

    assertEquals("a\uFFFCb\uFFFC", editText.text.toString())
    // Sizes are dp times the density (2 at xhdpi).
    assertEquals(listOf(40, 24), spans().map { it.drawable.bounds.width() })
    // There is one overlay for the two images, because the PNG gets none.
    assertEquals(1, host.overlays.childCount)
    assertTrue(host.overlays.getChildAt(0) is AppCompatImageView)

    // The typed edit raises the native counter from 0 to 1, and later setContent calls are
    // compared against it.
    host.type("!")
    assertEquals(1, host.events("onChangeText").last()["eventCounter"])
    // A counter older than the last native edit is dropped.
    host.call("setContent", "stale", emptyList<InlineImageRecord>(), 0)
    assertEquals("a\uFFFCb\uFFFC!", editText.text.toString())
    // This counter equals the one from the typed edit, so the content replaces the text.
    host.call("setContent", "fresh", emptyList<InlineImageRecord>(), 1)
    assertEquals("fresh", editText.text.toString())
  }

  @Test
  fun typingSendsTextPositionsAndRawCodes() {
    // The second image has an empty code.
    host.call("setContent", "hi\uFFFC\uFFFC", listOf(image(2, "a.png", "[:012"), image(3, "b.png", "")), 0)
    editText.setSelection(4)
    host.type("!")

    val event = host.events("onChangeText").single()
    assertEquals("hi\uFFFC\uFFFC!", event["text"])
    // Each image character is replaced by its code, and the empty code comes out as [:000.
    assertEquals("hi[:012[:000!", event["rawValue"])
    // Each position is the image's index in the plain text.
    assertEquals(listOf(2, 3), (event["imagePositions"] as List<*>).map { (it as Map<*, *>)["position"] })
  }

  @Test
  fun editPastMaxLengthIsUndone() {
    host.prop("maxLength", 4)
    // The code "abc" is not "[:" plus three digits, so it counts as three.
    host.call("setContent", "x\uFFFC", listOf(image(1, "a.png", "abc")), 0)
    editText.setSelection(2)
    // Before typing, the length is x (1) plus abc (3), which is 4. Typing y would make 5, over the
    // limit.
    host.type("y")

    // The insert is reverted: the text and its span are unchanged, and no change event is sent.
    assertEquals("x\uFFFC", editText.text.toString())
    assertEquals(1, spans().size)
    assertTrue(host.events("onChangeText").isEmpty())
  }

  @Test
  fun userSelectionIsSentAndJsSelectionIsClampedWithoutEcho() {
    host.call("setContent", "hello", emptyList<InlineImageRecord>(), 0)
    // Drops any selection event caused by setContent, so single() below counts only the user's
    // selection.
    host.events.clear()
    editText.setSelection(1, 3)
    assertEquals(mapOf("start" to 1, "end" to 3), host.events("onSelectionChange").single()["selection"])

    host.call("setSelection", 2, 99)
    assertEquals(listOf(2, 5), listOf(editText.selectionStart, editText.selectionEnd))
    // The count stays at 1, because a selection set from JS is not echoed back.
    assertEquals(1, host.events("onSelectionChange").size)
  }

  @Test
  fun sendActionSubmitsTextAndRawValue() {
    host.call("setContent", "go\uFFFC", listOf(image(2, "a.png", "[:007")), 0)
    // Multi-line input must still show Send on the keyboard.
    val info = EditorInfo()
    editText.onCreateInputConnection(info)
    assertEquals(0, info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION)
    // Beyond clearing the flag, the action itself must be Send.
    assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions and EditorInfo.IME_MASK_ACTION)

    editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
    assertEquals(mapOf("text" to "go\uFFFC", "rawValue" to "go[:007"), host.events("onEmojiInputSubmit").single())
  }

  @Test
  fun contentSizeIsReportedOnceBothArrivedAndPerContentKey() {
    // Setting content alone does not produce a size report; the inset must also have arrived.
    host.call("setContent", "one", emptyList<InlineImageRecord>(), 0)
    host.idle()
    assertTrue(host.events("onContentSizeChange").isEmpty())

    host.call("setContentInset", 4f, 0f, 4f, 0f)
    host.idle()
    val first = host.events("onContentSizeChange").single()["contentHeight"] as Double
    // Padding of 4 dp top and bottom is 8 px each, 16 px in all, and the total is divided by
    // density 2 to get back to dp.
    assertEquals((editText.layout.height + 16) / 2.0, first, 0.001)

    host.call("setContent", "one\ntwo\nthree", emptyList<InlineImageRecord>(), 0)
    host.idle()
    // The three-line text is a new content key and gives a taller height.
    assertTrue(host.events("onContentSizeChange").last()["contentHeight"] as Double > first)

    val reports = host.events("onContentSizeChange").size
    (host.view.parent as ViewGroup).removeView(host.view)
    // After the view is detached, a new content key produces no further report.
    host.call("setContent", "one", emptyList<InlineImageRecord>(), 0)
    host.idle()
    assertEquals(reports, host.events("onContentSizeChange").size)
  }

  @Test
  fun contextMenuCopiesCutsAndPastesRawCodes() {
    val clipboard = host.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    host.call("setContent", "a\uFFFCb", listOf(image(1, "a.png", "[:005")), 0)
    // Selects a and the image, whose raw text is a[:005.
    editText.setSelection(0, 2)

    editText.onTextContextMenuItem(android.R.id.copy)
    assertEquals("a[:005", clipboard.primaryClip!!.getItemAt(0).text)

    // The cut arrives as an event with raw text b and the caret at 0. The later paste at 3 and its
    // rawValue show that the edit text still holds a, the image and b.
    editText.onTextContextMenuItem(android.R.id.cut)
    val cut = host.events("onChangeText").last()
    assertEquals("b", cut["rawValue"])
    assertEquals(mapOf("start" to 0, "end" to 0), cut["selection"])

    host.prop("maxLength", 4)
    editText.setSelection(3)
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "[:001xy"))
    // The current length is 3 (a, image, b). The clip adds an image plus x and y, giving 6, which
    // is over 4, so only the cut's event remains.
    editText.onTextContextMenuItem(android.R.id.paste)
    assertEquals(1, host.events("onChangeText").size)
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "[:001"))
    // A lone code adds 1 and reaches exactly 4, which is allowed.
    editText.onTextContextMenuItem(android.R.id.paste)
    assertEquals("a[:005b[:001", host.events("onChangeText").last()["rawValue"])
  }

  @Test
  fun looksReachTheEditText() {
    host.prop("fontSize", 20f)
    host.prop("textColor", Color.RED)
    host.prop("placeholder", "Say something")
    host.prop("placeholderTextColor", Color.GRAY)
    host.prop("cursorColor", Color.BLUE)
    host.call("setContentInset", 1f, 2f, 3f, 4f)

    // A font size of 20 becomes 40 px at density 2.
    assertEquals(40f, editText.textSize)
    assertEquals(Color.RED, editText.currentTextColor)
    assertEquals("Say something", editText.hint)
    assertEquals(Color.GRAY, editText.currentHintTextColor)
    // The padding is listed in left, top, right, bottom order.
    assertEquals(listOf(4, 2, 8, 6), listOf(editText.paddingLeft, editText.paddingTop, editText.paddingRight, editText.paddingBottom))
  }

  @Test
  fun focusShowsAndBlurHidesTheKeyboard() {
    val imm = shadowOf(host.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
    host.call("focus")
    // idle() runs the work that focus posts, while blur is checked below without it.
    host.idle()
    assertTrue(editText.hasFocus())
    assertTrue(imm.isSoftInputVisible)

    host.call("blur")
    assertFalse(editText.isFocused)
    assertFalse(imm.isSoftInputVisible)
  }

  @Test
  fun gifSpanAndOverlayReceiveTheLoadedImageAndOverlayFollowsScroll() {
    host.call("setContent", "\uFFFC", listOf(image(0, resourceUri("emoji.gif"), "[:009")), 0)
    val span = spans().single()
    val overlay = host.overlays.getChildAt(0) as AppCompatImageView
    // Glide decodes off the main thread, so this polls up to 100 times, 50 ms apart, draining the
    // looper each time, until the overlay has the GIF and the span has replaced its ColorDrawable.
    for (attempt in 0 until 100) {
      host.idle()
      if (overlay.drawable is GifDrawable && span.drawable !is ColorDrawable) break
      Thread.sleep(50)
    }
    assertTrue(overlay.drawable is GifDrawable)
    assertTrue(span.drawable is GifDrawable)

    val top = overlay.top
    editText.scrollTo(0, 10)
    // Scrolling the edit text by 10 px moves the overlay up by the same 10 px.
    assertEquals(top - 10, overlay.top)
  }
}
