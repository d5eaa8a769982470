/*
 * Wraps caller bytes in BlockBase and supplies ByteCodec's encoding of an empty string as the
 * fallback.
 */
package app.payload;

final class PrimaryBlock extends BlockBase {
    PrimaryBlock(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] fallbackBytes() {
        return ByteCodec.toBytes("");
    }
}
