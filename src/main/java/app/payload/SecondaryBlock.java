/*
 * Like PrimaryBlock, it passes caller bytes to BlockBase and returns the empty-string encoding as
 * the fallback.
 */
package app.payload;

final class SecondaryBlock extends BlockBase {
    SecondaryBlock(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] fallbackBytes() {
        return ByteCodec.toBytes("");
    }
}
