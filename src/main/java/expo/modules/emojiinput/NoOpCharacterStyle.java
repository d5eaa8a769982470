/*
 * Provides a character style that leaves the paint unchanged, so it can tag a text range without
 * changing how it looks.
 */
package expo.modules.emojiinput;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

final class NoOpCharacterStyle extends CharacterStyle {
  public NoOpCharacterStyle() {
  }

  @Override
  public void updateDrawState(TextPaint textPaint) {
  }
}
