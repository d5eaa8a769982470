/*
 * Tests the UTF-8 validator on whole inputs and on inputs split in two. errorCode gives 0 for
 * complete well-formed text, -1 for malformed bytes, and a value other than -1 when the input
 * stops inside a code point. validateContinuation takes that value together with the remaining
 * bytes, and a split at any point must reach the same verdict as the whole input.
 */
package utf8;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Utf8ValidatorTest {
  /**
   * Builds a byte array from ints, so values above 0x7F can be written without a cast each.
   */
  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  @Test
  public void wholeInputTellsWellFormedFromMalformed() {
    // The input mixes one-, two-, three- and four-byte sequences.
    byte[] text = "a \u00e9 \u20ac \ud83d\ude00".getBytes(UTF_8);
    assertTrue(Utf8Validator.isWellFormed(text));
    assertEquals(0, Utf8Validator.errorCode(text, 0, text.length));
    // 0x28 cannot continue the sequence that 0xC3 starts.
    assertFalse(Utf8Validator.isWellFormed(bytes(0x61, 0xC3, 0x28)));
  }

  @Test
  public void malformedFormsAreRejected() {
    byte[][] malformed = {
      bytes(0xC0, 0xAF), bytes(0xE0, 0x80, 0xAF), bytes(0xF0, 0x80, 0x80, 0xAF), // overlong
      bytes(0xED, 0xA0, 0x80), // surrogate
      bytes(0xF4, 0x90, 0x80, 0x80), bytes(0xF5, 0x80, 0x80, 0x80), // above U+10FFFF
      bytes(0xC3, 0x28), bytes(0xE2, 0x28, 0xA1), bytes(0xF0, 0x90, 0x28, 0xBC), bytes(0x80, 0x41), // bad continuation
    };
    for (byte[] input : malformed) {
      assertEquals(-1, Utf8Validator.errorCode(input, 0, input.length));
    }
  }

  @Test
  public void inputEndingInsideACodePointIsNotWellFormed() {
    // Each input stops one byte short of a complete sequence.
    for (byte[] input : new byte[][] {bytes(0x41, 0xC3), bytes(0xE2, 0x82), bytes(0xF0, 0x9F, 0x98)}) {
      assertFalse(Utf8Validator.isWellFormed(input));
      assertNotEquals(-1, Utf8Validator.errorCode(input, 0, input.length));
    }
  }

  @Test
  public void piecesGiveTheVerdictOfTheWholeInput() {
    byte[][] inputs = {
      "x\u00e9\u20ac\ud83d\ude00".getBytes(UTF_8),
      bytes(0xE0, 0x80, 0x80), bytes(0xED, 0xA0, 0x80), bytes(0xF4, 0x90, 0x80, 0x80), bytes(0xF0, 0x90, 0x28, 0xBC),
    };
    for (byte[] input : inputs) {
      int whole = Utf8Validator.errorCode(input, 0, input.length);
      // The split runs from 0 to the full length, so both the empty first piece and the empty
      // second piece are covered.
      for (int split = 0; split <= input.length; split++) {
        int state = Utf8Validator.errorCode(input, 0, split);
        // A -1 from the first piece is final. Otherwise, its state carries into checking the
        // second piece.
        int verdict = state == -1 ? -1 : Utf8Validator.validateContinuation(state, input, split, input.length);
        assertEquals(whole, verdict);
      }
    }
  }
}
