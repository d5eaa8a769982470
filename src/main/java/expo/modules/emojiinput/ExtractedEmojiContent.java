/*
 * Bundles the result of pulling emoji out of text: plain text, image positions, the raw value,
 * inline images and a count of missing spans. Fields are assigned straight from the constructor,
 * so the lists are the caller's own references, and their element types are not constrained.
 */
package expo.modules.emojiinput;

import java.util.List;
import java.util.Objects;

final class ExtractedEmojiContent {
  private final String plainText;
  private final List imagePositions;
  private final String rawValue;
  private final List inlineImages;
  private final int missingSpanCount;

  public ExtractedEmojiContent(String plainText, List imagePositions, String rawValue, List inlineImages, int missingSpanCount) {
    this.plainText = plainText;
    this.imagePositions = imagePositions;
    this.rawValue = rawValue;
    this.inlineImages = inlineImages;
    this.missingSpanCount = missingSpanCount;
  }

  public final String getPlainText() {
    return this.plainText;
  }

  public final String getRawValue() {
    return this.rawValue;
  }

  public final List getImagePositions() {
    return this.imagePositions;
  }

  public final List getInlineImages() {
    return this.inlineImages;
  }

  public final int getMissingSpanCount() {
    return this.missingSpanCount;
  }

  /**
   * Lists are compared with their own equals, so order and elements must match.
   */
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ExtractedEmojiContent)) return false;
    ExtractedEmojiContent that = (ExtractedEmojiContent) other;
    if (!Objects.equals(this.plainText, that.plainText)) return false;
    if (!Objects.equals(this.imagePositions, that.imagePositions)) return false;
    if (!Objects.equals(this.rawValue, that.rawValue)) return false;
    if (!Objects.equals(this.inlineImages, that.inlineImages)) return false;
    return this.missingSpanCount == that.missingSpanCount;
  }

  /**
   * Calls hashCode on each string and list directly, so all four must be non-null to hash.
   */
  public int hashCode() {
    int result = this.plainText.hashCode();
    result = result * 31 + this.imagePositions.hashCode();
    result = result * 31 + this.rawValue.hashCode();
    result = result * 31 + this.inlineImages.hashCode();
    result = result * 31 + Integer.hashCode(this.missingSpanCount);
    return result;
  }

  public String toString() {
    return "ExtractedEmojiContent(plainText=" + this.plainText + ", imagePositions=" + this.imagePositions + ", rawValue=" + this.rawValue + ", inlineImages=" + this.inlineImages + ", missingSpanCount=" + this.missingSpanCount + ")";
  }
}
