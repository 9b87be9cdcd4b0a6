/*
 * Chooses a decoder by slot: 0 returns the data unchanged, 1 uses LZSS, 2 uses range decoding, 3
 * runs range decoding and then LZSS, and any other slot gives an empty array; encoding always uses
 * LZSS.
 */
package solterio;

import java.io.IOException;

final class Codec {
    static final byte[] decode(
            final byte[] rawData,
            final byte slot) throws IOException {
        return switch (slot) {
            case 0 -> rawData;
            case 1 -> Lzss.decompress(rawData);
            case 2 -> RangeDecoder.decompress(rawData);
            case 3 -> Lzss.decompress(RangeDecoder.decompress(rawData));
            default -> new byte[]{};
        };
    }

    static final byte[] encode(
            final byte[] patchedData) throws IOException {
        return Lzss.compress(patchedData);
    }

}
