package expo.modules.emojiinput

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.test.platform.app.InstrumentationRegistry

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

import java.io.File

import org.json.JSONObject

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: loads the module class named in expo-module.config.json, creates the view through
 * its definition, puts it on screen, sets props and calls view functions. Events are kept and handed
 * to onEvent.
 */
class Host(private val onEvent: (name: String, payload: Map<*, *>) -> Unit = { _, _ -> }) {
  init {
    // A phone user is in touch mode, where a cleared focus is not given back to the edit text.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
  }

  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val moduleClass = JSONObject(File("expo-module.config.json").readText())
    .getJSONObject("android").getJSONArray("modules").getString(0)
  private val definition = (Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module).definition().view
  val events = mutableListOf<Pair<String, Map<*, *>>>()
  val view = definition.createView(activity, AppContext { _, name, payload ->
    assertTrue(name, name in definition.events)
    events.add(name to payload as Map<*, *>)
    onEvent(name, payload)
  }) as EmojiInputView
  val overlays get() = view.getChildAt(1) as FrameLayout

  init {
    activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    idle()
  }

  fun prop(name: String, value: Any?) = definition.setProp(view, name, value)

  fun call(name: String, vararg args: Any?) = definition.callFunction(view, name, *args)

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  fun type(text: String) {
    view.editText.text!!.insert(view.editText.selectionEnd.coerceAtLeast(0), text)
    idle()
  }
}

fun image(position: Int, uri: String, code: String, size: Double = 20.0) = InlineImageRecord().apply {
  this.position = position
  this.uri = uri
  this.code = code
  width = size
  height = size
}

fun resourceUri(name: String) = "file://" + File(Host::class.java.getResource("/$name")!!.toURI()).path
