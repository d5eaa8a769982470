package textinput

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.appcompat.widget.AppCompatEditText

import expo.modules.emojiinput.EmojiInputView

/**
 * The input's edit text. Copy, cut and paste go to the view, which works on raw codes, and scrolling
 * moves the view's GIF overlays.
 */
class EmojiEditText(context: Context, private val inputView: EmojiInputView) : AppCompatEditText(context) {
  var onSubmitListener: (() -> Unit)? = null
  var settingTextIsSelectable = false
    private set
  private var onSelectionChangedListener: ((Int, Int) -> Unit)? = null

  fun setOnSelectionChangedListener(listener: (start: Int, end: Int) -> Unit) {
    onSelectionChangedListener = listener
  }

  // Runs from the super constructor too, before the listener is set.
  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    onSelectionChangedListener?.invoke(selStart, selEnd)
  }

  override fun setTextIsSelectable(selectable: Boolean) {
    settingTextIsSelectable = true
    super.setTextIsSelectable(selectable)
    settingTextIsSelectable = false
  }

  // The platform adds IME_FLAG_NO_ENTER_ACTION to multi-line input, which would hide the Send key.
  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val connection = super.onCreateInputConnection(outAttrs)
    outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
    return connection
  }

  override fun onTextContextMenuItem(id: Int): Boolean {
    when (id) {
      android.R.id.copy -> inputView.handleCopy()
      android.R.id.cut -> inputView.handleCut()
      android.R.id.paste -> inputView.handlePaste()
      else -> return super.onTextContextMenuItem(id)
    }
    return true
  }

  override fun onScrollChanged(horiz: Int, vert: Int, oldHoriz: Int, oldVert: Int) {
    super.onScrollChanged(horiz, vert, oldHoriz, oldVert)
    inputView.handleEditTextScrollChanged()
  }
}
