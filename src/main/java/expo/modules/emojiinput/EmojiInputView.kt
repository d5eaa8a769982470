/*
 * A native Android text input that shows inline emoji images in an EmojiEditText, where each image
 * is one U+FFFC placeholder character carrying an EmojiImageSpan. It keeps two forms of the text:
 * the display text with placeholders, and a raw value in which each placeholder is replaced by its
 * image's code. Content from JS arrives through setContentFromJS into currentPlainText and
 * currentImages, and rebuildSpannable turns it into spans. User edits go back out through the
 * TextWatcher as onChangeText events with a rising eventCounter, and JS updates carrying an older
 * counter are dropped. GIF images also get AnimatedImageView overlays that are pooled by a reuse
 * key and positioned from the text layout, while content-height reporting is gated until both
 * content and inset have arrived.
 */
package expo.modules.emojiinput

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import textinput.EmojiEditText
import textinput.EmojiLayoutManager

class EmojiInputView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout: Boolean = true
  val editText = EmojiEditText(context, this)
  private val animatedEmojiContainer = FrameLayout(context)

  /**
   * All four dispatchers send plain maps, and the keys built below are the whole contract with the
   * JS side.
   */
  private val onChangeText by EventDispatcher<Map<String, Any>>()
  private val onSelectionChange by EventDispatcher<Map<String, Any>>()
  private val onContentSizeChange by EventDispatcher<Map<String, Any>>()
  private val onEmojiInputSubmit by EventDispatcher<Map<String, Any>>()

  /**
   * While true, the TextWatcher and selection listener ignore changes, so programmatic setText and
   * setSelection calls do not echo back to JS as user edits.
   */
  private var isUpdatingFromJS = false
  private var currentPlainText = ""
  private var currentImages: List<InlineImageRecord> = emptyList()
  private var currentFontSize = 16f
  private var currentTextColor = Color.BLACK
  private var isRebuildingFromSetTextJS = false
  /**
   * Counts native onChangeText dispatches. setContentFromJS drops any non-negative JS counter
   * below this value, which discards updates built from older text.
   */
  private var nativeEventCount = 0
  /**
   * Measured in display characters: each "[:" followed by three digits in the raw value counts as
   * one, the same as its placeholder.
   */
  private var maxLength: Int? = null
  /**
   * Together with hasReceivedContentInset, this gates maybeInvalidateLayout so no content height
   * is reported before the first content and padding are set.
   */
  private var hasReceivedContent = false
  private var hasReceivedContentInset = false
  /**
   * Holds one entry per GIF image, in the same order as the GIF entries of currentImages, and is
   * rebuilt in rebuildAnimatedEmojiViews.
   */
  private var animatedEmojiOverlays: List<EmojiOverlayState> = emptyList()

  /**
   * The callback forwards each content height the layout manager reports as an onContentSizeChange
   * event.
   */
  private val layoutManager =
    EmojiLayoutManager(editText, resources.displayMetrics.density) { contentHeight ->
      onContentSizeChange(mapOf("contentHeight" to contentHeight))
    }

  init {
    setupEditText()
  }

  private fun setupEditText() {
    editText.setBackgroundColor(Color.TRANSPARENT)
    editText.setPadding(0, 0, 0, 0)
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSize)
    editText.gravity = android.view.Gravity.TOP or android.view.Gravity.START
    editText.inputType =
      InputType.TYPE_CLASS_TEXT or
      InputType.TYPE_TEXT_FLAG_MULTI_LINE or
      InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    editText.imeOptions = EditorInfo.IME_ACTION_SEND
    editText.setSingleLine(false)
    editText.setMaxLines(Int.MAX_VALUE)
    editText.isFocusable = true
    editText.isFocusableInTouchMode = true
    editText.onSubmitListener = { dispatchSubmitEditing() }
    // Both SEND and DONE go to the same submit listener, so either keyboard action fires
    // onEmojiInputSubmit.
    editText.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
        editText.onSubmitListener?.invoke()
        true
      } else {
        false
      }
    }

    // Starts with no length filter; setMaxLength installs one later.
    editText.filters = emptyArray()

    addView(
      editText,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
    )

    // The overlay container is added after the edit text, so it draws on top. It is non-clickable
    // and non-focusable so it does not take focus from the text underneath.
    animatedEmojiContainer.isClickable = false
    animatedEmojiContainer.isFocusable = false
    animatedEmojiContainer.isFocusableInTouchMode = false
    animatedEmojiContainer.clipChildren = true
    animatedEmojiContainer.clipToPadding = true
    addView(
      animatedEmojiContainer,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT,
      )
    )

    editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Skips changes caused by this view's own setText and setSelection calls.
        if (isUpdatingFromJS || editText.settingTextIsSelectable) return
        if (count == 0 && before == 0) return

        // Bounds-checks the inserted range before slicing; on a bad range the edit is treated as a
        // pure deletion.
        val insertedText = if (count > 0 && s != null && start >= 0 && start + count <= s.length) {
          s.subSequence(start, start + count).toString()
        } else {
          ""
        }
        // Computed from the old currentPlainText and currentImages, which are only replaced
        // further down, so the edit is mapped onto the previous raw value.
        val projectedRawValue = rawValueForDisplayEdit(start, before, insertedText)
        val limit = maxLength
        // Over the limit, the posted rebuild restores the old content, because currentPlainText
        // has not yet been overwritten. Example: with limit 5, old raw "ab[:001" (display length
        // 3) plus inserted "xyz" gives 6, so the edit is undone.
        if (limit != null && displayLengthForRaw(projectedRawValue) > limit) {
          editText.post {
            rebuildSpannable()
          }
          return
        }

        val extracted = extractPlainTextAndImages()
        currentPlainText = extracted.plainText
        currentImages = extracted.inlineImages.filterIsInstance<InlineImageRecord>()

        // A placeholder without an EmojiImageSpan, such as a typed or pasted U+FFFC, takes its
        // data from currentImages by index. A rebuild then recreates the missing spans.
        val placeholderCount = extracted.plainText.count { it == '\uFFFC' }
        val needsImageResync = placeholderCount > 0
          && extracted.missingSpanCount > 0
          && currentImages.isNotEmpty()

        nativeEventCount++
        onChangeText(mapOf(
          "text" to extracted.plainText,
          "imagePositions" to extracted.imagePositions,
          "eventCounter" to nativeEventCount,
          "rawValue" to if (extracted.rawValue == projectedRawValue) {
            extracted.rawValue
          } else {
            projectedRawValue
          }
        ))

        if (needsImageResync) {
          editText.post {
            rebuildSpannable()
          }
        }

        // Deferred so the layout reflects the new text before the content key is checked.
        editText.post {
          maybeInvalidateLayout()
        }
      }

      override fun afterTextChanged(s: Editable?) {}
    })

    editText.setOnSelectionChangedListener { start, end ->
      if (!isUpdatingFromJS) {
        onSelectionChange(mapOf("selection" to mapOf("start" to start, "end" to end)))
      }
    }
  }

  /**
   * Walks the editable one character at a time. Each placeholder takes its size, uri and code from
   * its span when present, otherwise from the image at the same ordinal in currentImages,
   * otherwise from empty defaults. Sizes are converted from pixels to dp.
   */
  private fun extractPlainTextAndImages(): ExtractedEmojiContent {
    val editable = editText.text ?: return ExtractedEmojiContent("", emptyList<Any>(), "", emptyList<Any>(), 0)

    val len = editable.length
    val plainText = StringBuilder()
    val positions = mutableListOf<Map<String, Any>>()
    val images = mutableListOf<InlineImageRecord>()
    val rawValue = StringBuilder()

    // Indexes spans by start offset; if two spans share a start, associateBy keeps only the last.
    val spanByStart = editable
      .getSpans(0, len, ImageSpan::class.java)
      .associateBy { editable.getSpanStart(it) }

    var imageIndex = 0
    var missingSpanCount = 0
    val density = resources.displayMetrics.density

    for (i in 0 until len) {
      val c = editable[i]
      // ImageSpans that are not EmojiImageSpan are treated as missing and counted in
      // missingSpanCount.
      val span = spanByStart[i] as? EmojiImageSpan

      if (c == '\uFFFC') {
        val plainPosition = plainText.length
        plainText.append(c)

        // Images are paired with placeholders by order, not by stored position.
        val existing = currentImages.getOrNull(imageIndex)
        val drawable = span?.drawable
        // Example: drawable bounds 72 px wide at density 3 gives a width of 24.0 dp; zero-width
        // bounds fall through to the stored width.
        val width = drawable?.bounds?.takeIf { it.width() > 0 }?.width()?.toDouble()?.div(density)
          ?: existing?.width
          ?: 0.0
        val height = drawable?.bounds?.takeIf { it.height() > 0 }?.height()?.toDouble()?.div(density)
          ?: existing?.height
          ?: 0.0
        val uri = span?.uri?.takeIf { it.isNotEmpty() } ?: existing?.uri ?: ""
        val code = span?.code?.takeIf { it.isNotEmpty() } ?: existing?.code ?: ""

        images.add(
          InlineImageRecord().apply {
            position = plainPosition
            this.uri = uri
            this.width = width
            this.height = height
            marginHorizontal = existing?.marginHorizontal ?: 0.0
            marginVertical = existing?.marginVertical ?: 0.0
            this.code = code
          }
        )

        positions.add(
          buildMap {
            put("position", plainPosition)
            put("width", width)
            put("height", height)
            if (uri.isNotEmpty()) put("uri", uri)
            if (code.isNotEmpty()) put("code", code)
          }
        )

        if (span == null) {
          missingSpanCount++
        }

        // Placeholders with no code write EMPTY_IMAGE_CODE, so the raw value keeps one code per
        // image.
        rawValue.append(code.ifEmpty { EMPTY_IMAGE_CODE })
        imageIndex++
      } else {
        plainText.append(c)
        rawValue.append(c)
      }
    }

    return ExtractedEmojiContent(
      plainText.toString(),
      positions,
      rawValue.toString(),
      images,
      missingSpanCount
    )
  }

  /**
   * Builds a fresh spannable from currentPlainText. Each placeholder takes the next image in
   * currentImages; placeholders beyond the image count stay plain characters with no span.
   */
  private fun rebuildSpannable() {
    val density = resources.displayMetrics.density
    val builder = SpannableStringBuilder()
    var imageIndex = 0

    for (c in currentPlainText) {
      if (c == '\uFFFC' && imageIndex < currentImages.size) {
        val img = currentImages[imageIndex]
        // The dp to px conversion truncates; for example, 24 dp at density 2.625 gives 63 px.
        val pxWidth = (img.width * density).toInt()
        val pxHeight = (img.height * density).toInt()
        val pxMarginH = (img.marginHorizontal * density).toInt()
        val pxMarginV = (img.marginVertical * density).toInt()
        imageIndex++

        val start = builder.length
        builder.append("\uFFFC")
        val isAnimated = isAnimatedEmojiUri(img.uri)

        val span = EmojiImageSpan(
          context,
          img.uri,
          img.code,
          pxWidth,
          pxHeight,
          pxMarginH,
          pxMarginV,
          isAnimated,
          { readySpan ->
            editText.post {
              forceRedrawSpan(editText.text, readySpan as EmojiImageSpan)
              maybeInvalidateLayout()
            }
          }
        )

        builder.setSpan(span, start, start + 1, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
      } else {
        builder.append(c)
      }
    }

    // This shortcut is only allowed without images, because contentEquals compares characters and
    // not spans, so image spans must always be recreated.
    if (currentImages.isEmpty()) {
      val existing = editText.text
      if (existing != null && existing.length == builder.length && existing.contentEquals(builder)) {
        editText.post {
          maybeInvalidateLayout()
        }
        return
      }
    }

    isUpdatingFromJS = true
    // The selection is read before setText, which resets it, and is then clamped to the new
    // length, because the rebuilt text may be shorter.
    val selStart = editText.selectionStart
    val selEnd = editText.selectionEnd
    editText.setText(builder)
    editText.setTextColor(currentTextColor)
    if (!isRebuildingFromSetTextJS) {
      val newLength = editText.text?.length ?: 0
      val clampedStart = selStart.coerceIn(0, newLength)
      val clampedEnd = selEnd.coerceIn(0, newLength)
      editText.setSelection(clampedStart, clampedEnd)
    }
    isUpdatingFromJS = false
    // Overlays are synced from currentImages right after the text is replaced.
    rebuildAnimatedEmojiViews()

    // Posted because the new text's layout is not available until after this pass.
    editText.post {
      updateAnimatedEmojiOverlayFrames()
      maybeInvalidateLayout()
    }
  }

  /**
   * Combines text length and hash, image count, font size and padding, so any change to these
   * yields a different key for invalidateIfNeeded.
   */
  private fun contentKey(): String {
    val text = editText.text?.toString().orEmpty()
    val paddingKey =
      "${editText.paddingLeft}_${editText.paddingTop}_${editText.paddingRight}_${editText.paddingBottom}"
    return "${text.length}|${text.hashCode()}|${currentImages.size}|${currentFontSize}|$paddingKey"
  }

  private fun maybeInvalidateLayout() {
    if (!hasReceivedContent || !hasReceivedContentInset) return
    layoutManager.invalidateIfNeeded(contentKey())
  }

  /**
   * The view is clamped to at least 1 px per side, and Glide decodes the GIF at exactly that size.
   */
  private fun createAnimatedEmojiOverlay(image: InlineImageRecord): EmojiOverlayState {
    val density = resources.displayMetrics.density
    val imageView = AppCompatImageView(context).apply {
      isClickable = false
      isFocusable = false
      isFocusableInTouchMode = false
      adjustViewBounds = false
      scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val widthPx = (image.width * density).toInt().coerceAtLeast(1)
    val heightPx = (image.height * density).toInt().coerceAtLeast(1)
    val marginHorizontalPx = (image.marginHorizontal * density).toInt()
    val marginVerticalPx = (image.marginVertical * density).toInt()
    val params = FrameLayout.LayoutParams(widthPx, heightPx)
    animatedEmojiContainer.addView(imageView, params)

    Glide.with(imageView)
      .asGif()
      .load(image.uri)
      .override(widthPx, heightPx)
      .fitCenter()
      .into(imageView)

    return EmojiOverlayState(
      imageView,
      image.position,
      widthPx,
      heightPx,
      marginHorizontalPx,
      marginVerticalPx,
      animatedEmojiReuseKey(image)
    )
  }

  /**
   * Reuses a pooled view for a new position. Layout params are reassigned only when the size
   * actually changed.
   */
  private fun updateAnimatedEmojiOverlay(
    overlay: EmojiOverlayState,
    image: InlineImageRecord
  ) {
    val density = resources.displayMetrics.density
    val widthPx = (image.width * density).toInt().coerceAtLeast(1)
    val heightPx = (image.height * density).toInt().coerceAtLeast(1)
    val marginHorizontalPx = (image.marginHorizontal * density).toInt()
    val marginVerticalPx = (image.marginVertical * density).toInt()

    overlay.position = image.position
    overlay.widthPx = widthPx
    overlay.heightPx = heightPx
    overlay.marginHorizontalPx = marginHorizontalPx
    overlay.marginVerticalPx = marginVerticalPx

    val params = overlay.view.layoutParams as? FrameLayout.LayoutParams ?: return
    if (params.width != widthPx || params.height != heightPx) {
      params.width = widthPx
      params.height = heightPx
      overlay.view.layoutParams = params
    }
  }

  /**
   * Position is left out of the key, so an identical GIF that moves within the text keeps its
   * existing view and its load.
   */
  private fun animatedEmojiReuseKey(image: InlineImageRecord): String {
    return listOf(
      image.uri,
      image.code,
      image.width,
      image.height,
      image.marginHorizontal,
      image.marginVertical
    ).joinToString("|")
  }

  /**
   * Query and fragment are stripped first; for example, "a/b.GIF?x=1#f" counts as animated.
   */
  private fun isAnimatedEmojiUri(uri: String): Boolean {
    val normalized = uri.substringBefore('?').substringBefore('#')
    return normalized.endsWith(".gif", ignoreCase = true)
  }

  private fun rebuildAnimatedEmojiViews() {
    val animatedImages = currentImages.filter { isAnimatedEmojiUri(it.uri) }
    if (animatedImages.isEmpty()) {
      clearAnimatedEmojiViews()
      return
    }

    // Pools current overlays by key; the lists allow several identical emojis to each reuse one
    // view.
    val pooled = animatedEmojiOverlays
      .groupBy { it.reuseKey }
      .mapValues { (_, overlays) -> overlays.toMutableList() }
      .toMutableMap()

    val nextOverlays = mutableListOf<EmojiOverlayState>()
    for (image in animatedImages) {
      val reuseKey = animatedEmojiReuseKey(image)
      val existing = pooled[reuseKey]?.removeFirstOrNull()
      if (existing != null) {
        updateAnimatedEmojiOverlay(existing, image)
        nextOverlays.add(existing)
      } else {
        nextOverlays.add(createAnimatedEmojiOverlay(image))
      }
    }

    // Overlays not claimed by any current image are released.
    pooled.values.forEach { overlays ->
      overlays.forEach { releaseAnimatedEmojiOverlay(it) }
    }

    animatedEmojiOverlays = nextOverlays
    updateAnimatedEmojiOverlayFrames()
  }

  private fun clearAnimatedEmojiViews() {
    animatedEmojiOverlays.forEach(::releaseAnimatedEmojiOverlay)
    animatedEmojiOverlays = emptyList()
  }

  /**
   * Clears the Glide request before removing the view, so no pending load writes into a detached
   * view.
   */
  private fun releaseAnimatedEmojiOverlay(overlay: EmojiOverlayState) {
    Glide.with(overlay.view).clear(overlay.view)
    overlay.view.setImageDrawable(null)
    animatedEmojiContainer.removeView(overlay.view)
  }

  /**
   * Places each overlay over its placeholder. x is the glyph's horizontal offset plus total left
   * padding and margin, minus scroll. y centers the overlay in its line, plus top padding and
   * margin, minus scroll. Example: a line spanning 0 to 60 px with a 48 px overlay gives a
   * vertical offset of 6.
   */
  private fun updateAnimatedEmojiOverlayFrames() {
    if (animatedEmojiOverlays.isEmpty()) return
    val layout = editText.layout ?: return

    val textLength = editText.text?.length ?: 0
    for (overlay in animatedEmojiOverlays) {
      // Positions at or past the end of the text hide the overlay instead of placing it.
      val safePosition = overlay.position.coerceIn(0, textLength)
      if (safePosition >= textLength) {
        overlay.view.visibility = View.GONE
        continue
      }

      val line = layout.getLineForOffset(safePosition)
      val lineTop = layout.getLineTop(line)
      val lineBottom = layout.getLineBottom(line)
      val x = layout.getPrimaryHorizontal(safePosition).toInt() +
        editText.totalPaddingLeft +
        overlay.marginHorizontalPx -
        editText.scrollX
      val y = lineTop +
        ((lineBottom - lineTop - overlay.heightPx) / 2) +
        editText.totalPaddingTop +
        overlay.marginVerticalPx -
        editText.scrollY

      if (overlay.widthPx <= 0 || overlay.heightPx <= 0) {
        overlay.view.visibility = View.GONE
        continue
      }

      overlay.view.visibility = View.VISIBLE
      overlay.view.layout(
        x,
        y,
        x + overlay.widthPx,
        y + overlay.heightPx
      )
    }
  }

  /**
   * Adding and then removing a throwaway span over the emoji's range sends span-change
   * notifications, so the text view redraws that range once the image is ready.
   */
  private fun forceRedrawSpan(
    editable: CharSequence?,
    span: EmojiImageSpan
  ) {
    val spannable = editable as? Spannable ?: return
    val start = spannable.getSpanStart(span)
    val end = spannable.getSpanEnd(span)
    if (start == -1 || end == -1) return

    val touchSpan = NoOpCharacterStyle()
    spannable.setSpan(touchSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.removeSpan(touchSpan)
  }

  // Each "[:" followed by three digits counts as a single display character.
  private fun displayLengthForRaw(raw: String): Int {
    // Example: "ab[:012c" gives 4, while "[:01x" gives 5 because the three characters are not all
    // digits.
    var length = 0
    var index = 0

    while (index < raw.length) {
      if (index + 5 <= raw.length &&
        raw[index] == '[' &&
        raw[index + 1] == ':'
      ) {
        val digits = raw.substring(index + 2, index + 5)
        if (digits.all(Char::isDigit)) {
          length += 1
          index += 5
          continue
        }
      }

      length += 1
      index += 1
    }

    return length
  }

  /**
   * imageOffset is the number of placeholders before the slice, so the slice's placeholders map to
   * the right entries in currentImages. Placeholders with no matching image are dropped.
   */
  private fun displayToRaw(display: String, imageOffset: Int): String {
    val sb = StringBuilder(display.length)
    var index = imageOffset

    for (char in display) {
      if (char == '\uFFFC') {
        if (index >= currentImages.size) continue
        sb.append(currentImages[index].code.ifEmpty { EMPTY_IMAGE_CODE })
        index++
      } else {
        sb.append(char)
      }
    }

    return sb.toString()
  }

  // Raw text before and after the selection, with image placeholders replaced by their codes.
  private fun rawPrefixAndSuffix(selectionStart: Int, selectionEnd: Int): Pair<String, String> {
    val prefix = StringBuilder()
    val suffix = StringBuilder()
    var imageIndex = 0

    // Display indices run over currentPlainText, so callers pass display offsets, not raw ones.
    for (index in currentPlainText.indices) {
      val char = currentPlainText[index]
      when {
        index < selectionStart -> {
          if (char == '\uFFFC') {
            if (imageIndex < currentImages.size) {
              prefix.append(currentImages[imageIndex].code.ifEmpty { EMPTY_IMAGE_CODE })
              imageIndex++
            }
          } else {
            prefix.append(char)
          }
        }
        index >= selectionEnd -> {
          if (char == '\uFFFC') {
            if (imageIndex < currentImages.size) {
              suffix.append(currentImages[imageIndex].code.ifEmpty { EMPTY_IMAGE_CODE })
              imageIndex++
            }
          } else {
            suffix.append(char)
          }
        }
        else -> {
          if (char == '\uFFFC') {
            // Placeholders inside the selection are skipped but still advance imageIndex, so
            // suffix placeholders keep their own codes.
            imageIndex++
          }
        }
      }
    }

    return prefix.toString() to suffix.toString()
  }

  private fun rawValueForDisplayEdit(
    start: Int,
    removedCount: Int,
    insertedText: String
  ): String {
    val safeStart = start.coerceIn(0, currentPlainText.length)
    val safeEnd = (start + removedCount).coerceIn(safeStart, currentPlainText.length)
    val (prefix, suffix) = rawPrefixAndSuffix(safeStart, safeEnd)
    return prefix + insertedText + suffix
  }

  private fun dispatchSubmitEditing() {
    val extracted = extractPlainTextAndImages()
    // Only the display text is refreshed here; currentImages is left as is.
    currentPlainText = extracted.plainText
    onEmojiInputSubmit(
      mapOf(
        "text" to extracted.plainText,
        "rawValue" to extracted.rawValue
      )
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // The overlay container always covers the whole view, so overlay coordinates share the edit
    // text's origin.
    animatedEmojiContainer.layout(0, 0, width, height)
    updateAnimatedEmojiOverlayFrames()
    if (changed) {
      maybeInvalidateLayout()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The layout manager is destroyed on detach.
    layoutManager.destroy()
  }

  fun setContentFromJS(text: String, images: List<InlineImageRecord>, jsEventCounter: Int) {
    // A negative counter skips the staleness check. Example: with nativeEventCount 7, a counter of
    // 5 is ignored, while 7 or -1 is applied.
    if (jsEventCounter >= 0 && jsEventCounter < nativeEventCount) return

    hasReceivedContent = true
    // Unchanged content still gets a layout check, because hasReceivedContent may have just become
    // true.
    if (currentPlainText == text && currentImages == images) {
      editText.post {
        maybeInvalidateLayout()
      }
      return
    }
    currentPlainText = text
    currentImages = images
    rebuildSpannable()
  }

  fun setInputFontSize(size: Float) {
    currentFontSize = size
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    rebuildSpannable()
  }

  fun setInputTextColor(color: Int) {
    currentTextColor = color
    editText.setTextColor(color)
    rebuildSpannable()
  }

  fun setPlaceholderText(text: String) {
    editText.hint = text
  }

  fun setPlaceholderTextColor(color: Int) {
    editText.setHintTextColor(color)
  }

  fun setContentInset(top: Float, left: Float, bottom: Float, right: Float) {
    val density = resources.displayMetrics.density
    // Insets are given in dp and truncated to whole pixels.
    editText.setPadding(
      (left * density).toInt(),
      (top * density).toInt(),
      (right * density).toInt(),
      (bottom * density).toInt()
    )
    hasReceivedContentInset = true
    editText.post {
      maybeInvalidateLayout()
    }
  }

  fun setMaxLength(length: Int?) {
    maxLength = length
    editText.filters = if (length != null) {
      // LengthFilter counts editable characters, one per placeholder, matching the display length
      // used by the TextWatcher check.
      arrayOf(InputFilter.LengthFilter(length))
    } else {
      emptyArray()
    }
  }

  fun setCursorTintColor(color: Int) {
    // textCursorDrawable requires API 29; below that the tint is not applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      editText.textCursorDrawable?.setTint(color)
    }
  }

  fun focusInput() {
    editText.requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // The keyboard request is posted so it runs after focus has been taken.
    editText.post {
      imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
  }

  fun blurInput() {
    editText.clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(editText.windowToken, 0)
  }

  internal fun handleEditTextScrollChanged() {
    updateAnimatedEmojiOverlayFrames()
  }

  fun setSelectionFromJS(start: Int, end: Int) {
    val length = editText.text?.length ?: 0
    val safeStart = start.coerceIn(0, length)
    val safeEnd = end.coerceIn(0, length)
    isUpdatingFromJS = true
    editText.setSelection(safeStart, safeEnd)
    isUpdatingFromJS = false
  }

  /**
   * Maps the display selection to raw text, so clipboard text carries image codes rather than
   * placeholder characters.
   */
  fun handleCopy() {
    val start = editText.selectionStart
    val end = editText.selectionEnd
    if (start < 0 || end < 0 || start >= end) return

    // Selection offsets come from the edit text but index into currentPlainText, so they are
    // clamped to its length.
    val safeStart = start.coerceIn(0, currentPlainText.length)
    val safeEnd = end.coerceIn(0, currentPlainText.length)
    if (safeStart >= safeEnd) return

    val imageOffset = currentPlainText.substring(0, safeStart).count { it == '\uFFFC' }
    val selectedDisplay = currentPlainText.substring(safeStart, safeEnd)
    val rawCode = displayToRaw(selectedDisplay, imageOffset)

    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("text", rawCode))
  }

  /**
   * The edit text is not changed here. JS receives the raw value with the selection removed, the
   * old display text, and a cursor placed at the prefix's display length. Example: prefix "a[:005"
   * puts the cursor at 2.
   */
  fun handleCut() {
    handleCopy()

    val (prefix, suffix) = rawPrefixAndSuffix(editText.selectionStart, editText.selectionEnd)
    val rawValue = prefix + suffix

    val cursorPosition = displayLengthForRaw(prefix)
    nativeEventCount++
    onChangeText(mapOf(
      "text" to currentPlainText,
      "imagePositions" to emptyList<Map<String, Any>>(),
      "eventCounter" to nativeEventCount,
      "rawValue" to rawValue,
      "selection" to mapOf("start" to cursorPosition, "end" to cursorPosition)
    ))
  }

  fun handlePaste() {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Only the first clip item's text is read; an empty or missing clip does nothing.
    val text = clipboard?.primaryClip?.getItemAt(0)?.text?.toString() ?: return
    if (text.isEmpty()) return

    val (prefix, suffix) = rawPrefixAndSuffix(editText.selectionStart, editText.selectionEnd)
    val rawValue = prefix + text + suffix

    val limit = maxLength
    // An over-limit paste is dropped entirely, not truncated.
    if (limit != null && displayLengthForRaw(rawValue) > limit) return

    val cursorPosition = displayLengthForRaw(prefix + text)
    nativeEventCount++
    onChangeText(mapOf(
      "text" to currentPlainText,
      "imagePositions" to emptyList<Map<String, Any>>(),
      "eventCounter" to nativeEventCount,
      "rawValue" to rawValue,
      "selection" to mapOf("start" to cursorPosition, "end" to cursorPosition)
    ))
  }

  private companion object {
    /**
     * Matches the "[:" plus three digits pattern, so an image without a code still counts as one
     * display character.
     */
    const val EMPTY_IMAGE_CODE = "[:000"
  }
}
