package utf8;

/**
 * Validates UTF-8 on signed Java bytes. Continuation bytes 0x80..0xBF are -128..-65, so "b <=
 * (byte) 0xBF" accepts exactly the continuations, and ASCII is every b >= 0.
 */
abstract class Utf8Validator {

  // Encode the bytes of an incomplete code point as a residual state, or -1 if already malformed.
  private static int singleByteCode(int byte1) {
    // Lead bytes above 0xF4 (signed -11..-1) can never start a valid sequence. Otherwise the raw
    // negative lead is the state, which is never 0.
    return byte1 > (byte) 0xF4 ? -1 : byte1;
  }

  private static int twoByteCode(int byte1, int byte2) {
    if (byte1 <= (byte) 0xF4 && byte2 <= (byte) 0xBF) {
      // Sign extension clears bits 16..31 and leaves byte2 inverted in bits 8..15. For example, E2
      // 82 gives 0x00007DE2. An inverted continuation is 0x40..0x7F and never 0, so 0 there marks
      // a missing second byte.
      return byte1 ^ (byte2 << 8);
    } else {
      return -1;
    }
  }

  private static int threeByteCode(int byte1, int byte2, int byte3) {
    if (byte1 <= (byte) 0xF4 && byte2 <= (byte) 0xBF && byte3 <= (byte) 0xBF) {
      // byte3 lands unchanged in bits 16..23 and the top byte stays 0xFF. validateContinuation
      // reads byte2 back via ~(state >> 8) and byte3 via state >> 16.
      return byte1 ^ (byte2 << 8) ^ (byte3 << 16);
    } else {
      return -1;
    }
  }

  /**
   * Validates an incomplete code point at the end of the input.
   *
   * <p>The returned {@code residual} is appropriate to pass as the {@code state} argument to
   * {@link #validateContinuation(int, byte[], int, int)}.
   *
   * @param bytes The input buffer
   * @param index The index of the byte after the lead byte of the incomplete code point
   * @param limit The end offset (exclusive) of the input
   * @return The error code reflecting the current state of validation
   */
  private static int partialCodePoint(byte[] bytes, int index, int limit) {
    final byte byte1 = bytes[index - 1];
    // Callers pass 0..1 bytes after a three-byte lead and 0..2 after a four-byte lead, never a
    // complete sequence.
    switch (limit - index) {
      case 0:
        // Only the lead byte is present.
        return singleByteCode(byte1);

      case 1:
        return twoByteCode(byte1, bytes[index]);

      case 2:
        return threeByteCode(byte1, bytes[index], bytes[index + 1]);

      default:
        // This is a programming error.
        throw new AssertionError();
    }
  }

  /** Returns whether the byte sequence is well-formed UTF-8 */
  public static boolean isWellFormed(byte[] bytes) {
    return isWellFormed(bytes, 0, bytes.length);
  }

  /**
   * Returns whether the byte sequence is well-formed UTF-8.
   *
   * @param bytes the byte array containing the bytes to check.
   * @param index the start offset of the bytes to check.
   * @param limit the end offset (exclusive) of the bytes to check.
   * @return whether the bytes specified by { bytes, index, limit} are well-formed.
   */
  public static boolean isWellFormed(byte[] bytes, int index, int limit) {
    // An incomplete trailing sequence returns a nonzero state, so here it counts as not
    // well-formed.
    return errorCode(bytes, index, limit) == 0;
  }

  /**
   * Validates the code point held by {@code state} (if any), followed by the input from {@code
   * bytes} starting from {@code index} to {@code limit}.
   *
   * @param state the encoded representation of an incomplete code point, or 0 if there is none.
   * @param bytes the byte array containing the bytes to check.
   * @param index the start offset of the bytes to check.
   * @param limit the end offset (exclusive) of the bytes to check.
   */
  public static int validateContinuation(int state, byte[] bytes, int index, int limit) {
    // State 0 means nothing was carried over; every partial state is nonzero by construction.
    if (state != 0) {
      if (index >= limit) {
        // No data to consume, carry over the same state about residual
        return state;
      }

      // The low byte of every state is the lead byte.
      final byte byte1 = (byte) state;
      if (byte1 < (byte) 0xE0) {
        // Two-byte form.
        if (byte1 < (byte) 0xC2) {
          // Malformed bytes
          return -1;
        }
        byte byte2 = bytes[index++];
        if (byte2 > (byte) 0xBF) {
          // If we needed continuation that is not found, we must be malformed
          return -1;
        }
      } else if (byte1 < (byte) 0xF0) {
        // Three-byte form.
        byte byte2 = (byte) ~(state >> 8);
        // Zero means the state held only the lead, so byte2 comes from the input. If the input
        // ends again, a two-byte state is carried forward.
        if (byte2 == 0) {
          byte2 = bytes[index++];
          if (index >= limit) {
            return twoByteCode(byte1, byte2);
          }
        }

        // The second byte must be a continuation and must not form an overlong or surrogate code point.
        if (byte2 > (byte) 0xBF
            || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
            || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)) {
          return -1;
        }

        // This read is in bounds: either byte2 came from the state and index < limit was checked
        // above, or the check after reading it passed.
        if (bytes[index++] > (byte) 0xBF) {
          // The third byte is not a continuation.
          return -1;
        }
      } else {
        // Four-byte form.
        byte byte2 = (byte) ~(state >> 8);
        // byte3 stays 0 unless the state held both trailing bytes, and a continuation byte is
        // never 0.
        byte byte3 = 0;
        if (byte2 == 0) {
          byte2 = bytes[index++];
          if (index >= limit) {
            return twoByteCode(byte1, byte2);
          }
        } else {
          byte3 = (byte) (state >> 16);
        }

        if (byte3 == 0) {
          byte3 = bytes[index++];
          if (index >= limit) {
            return threeByteCode(byte1, byte2, byte3);
          }
        }

        // The lead's low nibble at bit 28 plus byte2 + 0x70 must fall in 0..2^30-1. F0 80 gives
        // -16 (overlong), F4 90 gives 0x40000000 (above U+10FFFF), and F4 8F gives 0x3FFFFFFF,
        // which is accepted.
        if (byte2 > (byte) 0xBF
            // Overlong or out-of-range code point
            || (((byte1 << 28) + (byte2 + (byte) 0x70)) >> 30) != 0
            || byte3 > (byte) 0xBF) {
          return -1;
        }

        if (bytes[index++] > (byte) 0xBF) {
          // The fourth byte is not a continuation.
          return -1;
        }
      }
    }

    // Once the carried code point is complete, the rest of the slice is scanned normally.
    return errorCode(bytes, index, limit);
  }

  /**
   * Returns {@code 0} if the array slice is well-formed UTF-8, {@code -1} if it is malformed, or
   * the residual state of an incomplete code point at its end.
   *
   * <p>This method is optimized for the 7-bit ASCII case.
   *
   * @param bytes A UTF-8 byte sequence.
   * @param index The array offset.
   * @param limit The end offset (exclusive) of the slice.
   * @return {@code 0} if the range is well-formed UTF-8, otherwise a non-zero error code.
   */
  public static int errorCode(byte[] bytes, int index, int limit) {
    // This simple loop stops when we encounter a byte >= 0x80 (i.e. non-ASCII).
    while (index < limit && bytes[index] >= 0) {
      index++;
    }
    // The scan resumes at the first non-ASCII byte.
    return index >= limit ? 0 : scanMalformedCode(bytes, index, limit);
  }

  private static int scanMalformedCode(byte[] bytes, int index, int limit) {
    while (index < limit) {
      int currentByte = bytes[index++];
      if (currentByte >= 0) {
        // Just a normal ASCII character.  Keep going.
      } else if (currentByte < (byte) 0xE0) {
        // Two-byte form.
        if (index >= limit) {
          // Incomplete sequence: the lead byte is the residual state.
          return currentByte;
        }
        // This check comes after the end test, so a trailing C0 or C1 is returned as state and
        // rejected later by validateContinuation.
        if (currentByte < (byte) 0xC2) {
          // Malformed lead byte.
          return -1;
        }

        // The second byte should be a continuation.
        if (bytes[index++] <= (byte) 0xBF) {
          continue;
        }
        return -1;
      } else if (currentByte < (byte) 0xF0) {
        // Three-byte form.
        if (index >= limit - 1) { // incomplete sequence
          // The trailing bytes become a state to pass on to validateContinuation.
          return partialCodePoint(bytes, index, limit);
        }

        byte second = bytes[index++];
        byte third = bytes[index++];
        // Signed compares: after E0 the second byte must be A0..BF (anything lower is overlong),
        // and after ED it must be 80..9F (anything higher is a surrogate).
        if (second <= (byte) 0xBF // Second should be a continuation.
            && !(currentByte == (byte) 0xE0 // Can't be an overlong three-byte form.
                && second < (byte) 0xA0)
            && !(currentByte == (byte) 0xED // Can't be a surrogate.
                && second >= (byte) 0xA0)) {
          if (third <= (byte) 0xBF) {
            // Third should be a continuation, it's a valid three-byte code point.
            continue;
          }
        }
        return -1;
      } else { // Four-byte form.
        if (index >= limit - 2) { // incomplete sequence
          return partialCodePoint(bytes, index, limit);
        }
        byte second = bytes[index++];
        byte third = bytes[index++];
        byte fourth = bytes[index++];
        // This is the same nibble test as in validateContinuation. It also rejects leads F5..FF,
        // which reach this branch because every byte from 0xF0 up does.
        if (second <= (byte) 0xBF
            // Can't be overlong or beyond the code point range.
            && ((((currentByte << 28) + (second + (byte) 0x70)) >> 30) == 0)
            && third <= (byte) 0xBF
            && fourth <= (byte) 0xBF) {
          continue;
        }
        return -1;
      }
    }

    return 0;
  }
}
