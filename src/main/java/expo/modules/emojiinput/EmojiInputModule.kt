/*
 * Registers the EmojiInput view with the host, along with the events it may emit, six props and
 * five async view functions. The host finds each prop and function by the string name given here,
 * so renaming one breaks every caller on the JS side.
 */
package expo.modules.emojiinput

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The class the host loads (named in expo-module.config.json). Each prop and view function only
 * hands its values to the view.
 */
class EmojiInputModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EmojiInput")

    View(EmojiInputView::class) {
      // The test host asserts that every event the view emits appears in this list.
      Events("onChangeText", "onSelectionChange", "onContentSizeChange", "onEmojiInputSubmit")

      Prop("fontSize") { view: EmojiInputView, size: Float -> view.setInputFontSize(size) }
      Prop("textColor") { view: EmojiInputView, color: Int -> view.setInputTextColor(color) }
      Prop("placeholder") { view: EmojiInputView, text: String -> view.setPlaceholderText(text) }
      Prop("placeholderTextColor") { view: EmojiInputView, color: Int -> view.setPlaceholderTextColor(color) }
      Prop("cursorColor") { view: EmojiInputView, color: Int -> view.setCursorTintColor(color) }
      // This is the only nullable prop, so a null sent from JS reaches setMaxLength instead of
      // failing the cast.
      Prop("maxLength") { view: EmojiInputView, length: Int? -> view.setMaxLength(length) }

      // The view uses eventCounter to drop content older than its latest native edit. In the
      // tests, one typed character raises the counter to 1, after which content sent with 0 is
      // ignored.
      AsyncFunction("setContent") { view: EmojiInputView, text: String, images: List<InlineImageRecord>, eventCounter: Int ->
        view.setContentFromJS(text, images, eventCounter)
      }
      // Arguments are in top, left, bottom, right order, in dp. At density 2, the values 1, 2, 3,
      // 4 become padding of 2, 4, 6, 8 px.
      AsyncFunction("setContentInset") { view: EmojiInputView, top: Float, left: Float, bottom: Float, right: Float ->
        view.setContentInset(top, left, bottom, right)
      }
      // An end past the text is clamped. On "hello", the range 2, 99 becomes 2..5, and no
      // onSelectionChange is sent back.
      AsyncFunction("setSelection") { view: EmojiInputView, start: Int, end: Int -> view.setSelectionFromJS(start, end) }
      AsyncFunction("focus") { view: EmojiInputView -> view.focusInput() }
      AsyncFunction("blur") { view: EmojiInputView -> view.blurInput() }
    }
  }
}
