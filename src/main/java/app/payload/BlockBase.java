/*
 * Abstract base type whose subclasses each supply their own fallback bytes.
 */
package app.payload;

abstract class BlockBase {
    BlockBase(byte[] bytes) {
    }

    protected abstract byte[] fallbackBytes();
}
