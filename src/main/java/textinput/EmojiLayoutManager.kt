package textinput

import android.view.View
import android.widget.EditText

/**
 * Reports the edit text's content height in dp (text layout plus vertical padding) once for each
 * content key, as soon as the edit text is laid out.
 */
class EmojiLayoutManager(
  private val editText: EditText,
  private val density: Float,
  private val onContentSizeChange: (contentHeight: Double) -> Unit,
) {
  private var lastKey: String? = null
  private var pendingListener: View.OnLayoutChangeListener? = null

  fun invalidateIfNeeded(key: String) {
    if (key == lastKey) return
    lastKey = key
    destroy()
    if (editText.isLaidOut && !editText.isLayoutRequested) {
      report()
      return
    }
    val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      destroy()
      report()
    }
    pendingListener = listener
    editText.addOnLayoutChangeListener(listener)
  }

  // Drops the pending measurement, so nothing is reported after the view is detached.
  fun destroy() {
    pendingListener?.let(editText::removeOnLayoutChangeListener)
    pendingListener = null
  }

  private fun report() {
    val layout = editText.layout ?: return
    onContentSizeChange((layout.height + editText.paddingTop + editText.paddingBottom) / density.toDouble())
  }
}
