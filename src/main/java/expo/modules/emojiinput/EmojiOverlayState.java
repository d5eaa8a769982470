/*
 * Holds the placement of one image view overlaid on text: its view, text position, pixel size,
 * margins and a reuse key. Position, size and margins can change through setters, while the view
 * and key stay fixed. equals and hashCode cover all seven fields, so an instance stored in a
 * hashed collection must not be changed while it is stored.
 */
package expo.modules.emojiinput;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Objects;

final class EmojiOverlayState {
  private final AppCompatImageView view;
  private int position;
  private int widthPx;
  private int heightPx;
  private int marginHorizontalPx;
  private int marginVerticalPx;
  /**
   * Fixed at construction, unlike the layout fields, so it stays the same across position and size
   * updates.
   */
  private final String reuseKey;

  public EmojiOverlayState(AppCompatImageView view, int position, int widthPx, int heightPx, int marginHorizontalPx, int marginVerticalPx, String reuseKey) {
    this.view = view;
    this.position = position;
    this.widthPx = widthPx;
    this.heightPx = heightPx;
    this.marginHorizontalPx = marginHorizontalPx;
    this.marginVerticalPx = marginVerticalPx;
    this.reuseKey = reuseKey;
  }

  public final int getHeightPx() {
    return this.heightPx;
  }

  public final int getMarginHorizontalPx() {
    return this.marginHorizontalPx;
  }

  public final int getMarginVerticalPx() {
    return this.marginVerticalPx;
  }

  public final int getPosition() {
    return this.position;
  }

  public final String getReuseKey() {
    return this.reuseKey;
  }

  /**
   * Views are compared with Objects.equals, so two states match only when their view objects are
   * equal and every field and the key also match.
   */
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EmojiOverlayState)) return false;

    EmojiOverlayState that = (EmojiOverlayState) other;

    if (!Objects.equals(this.view, that.view)) return false;
    if (this.position != that.position) return false;
    if (this.widthPx != that.widthPx) return false;
    if (this.heightPx != that.heightPx) return false;
    if (this.marginHorizontalPx != that.marginHorizontalPx) return false;
    if (this.marginVerticalPx != that.marginVerticalPx) return false;
    return Objects.equals(this.reuseKey, that.reuseKey);
  }

  public final AppCompatImageView getView() {
    return this.view;
  }

  public final int getWidthPx() {
    return this.widthPx;
  }

  public final void setHeightPx(int heightPx) {
    this.heightPx = heightPx;
  }

  /**
   * Calls hashCode on view and reuseKey directly, so both must be non-null here, although equals
   * accepts nulls.
   */
  public int hashCode() {
    int result = this.view.hashCode();
    result = result * 31 + Integer.hashCode(this.position);
    result = result * 31 + Integer.hashCode(this.widthPx);
    result = result * 31 + Integer.hashCode(this.heightPx);
    result = result * 31 + Integer.hashCode(this.marginHorizontalPx);
    result = result * 31 + Integer.hashCode(this.marginVerticalPx);
    result = result * 31 + this.reuseKey.hashCode();
    return result;
  }

  public final void setMarginHorizontalPx(int marginHorizontalPx) {
    this.marginHorizontalPx = marginHorizontalPx;
  }

  public final void setMarginVerticalPx(int marginVerticalPx) {
    this.marginVerticalPx = marginVerticalPx;
  }

  /**
   * Changing this changes equals and hashCode results.
   */
  public final void setPosition(int position) {
    this.position = position;
  }

  public final void setWidthPx(int widthPx) {
    this.widthPx = widthPx;
  }

  /**
   * The label in the string differs from the class name.
   */
  public String toString() {
    return "AnimatedEmojiOverlay(view=" + this.view + ", position=" + this.position + ", widthPx=" + this.widthPx + ", heightPx=" + this.heightPx + ", marginHorizontalPx=" + this.marginHorizontalPx + ", marginVerticalPx=" + this.marginVerticalPx + ", reuseKey=" + this.reuseKey + ")";
  }
}
