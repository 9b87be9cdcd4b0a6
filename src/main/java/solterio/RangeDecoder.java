/*
 * Decodes data packed by a range coder whose static frequency model is stored in the input. The
 * first 256 bytes hold each byte value's count and the next 4 the big-endian initial code, with
 * coded bytes after that. Decoding stops when the input runs out, not after a stored length.
 */
package solterio;

class RangeDecoder {
    public final boolean cross, chaosBgm;

    static final byte[] decompress(
            final byte[] rawData) {
        final ByteStore output = new ByteStore(), input = new ByteStore(rawData), freq = new ByteStore(),
                symbols = new ByteStore();
        output.resize(input.length());
        // freq holds cumulative counts as big-endian shorts, with entry h+1 being the sum of
        // counts 0..h and entry 256 the total. Counts of 2 and 3 for bytes 0 and 1 give 0, 2, 5,
        // and symbols then maps slots 0-1 to 0 and 2-4 to 1.
        freq.resize(256 * 2 + 2);
        freq.putShort(0, 0, false);
        for (int index = 0; index < 256; index++) {
            freq.putShort(input.byteAt(index) + freq.readShort(index * 2), (index * 2 + 2), true);
        }
        int size = freq.readShort(256 * 2), i = 0, j = 0, aLow = 0;
        symbols.resize(size);
        for (int h = 0; h < 256; h++) {
            for (int hfreq = freq.readShort(h * 2 + 2); i < hfreq; i++) {
                symbols.setByte(j, i);
            }
            j++;
        }
        // aRange starts at -1, the full unsigned 32-bit range. Input shorter than 260 bytes throws
        // an ArrayIndexOutOfBoundsException here or earlier.
        int aRange = -1, aCode = input.readInt(256), k = 256 + 1 * 4, outputCount = 0;
        while (true) {
            while (!((Integer.compareUnsigned((aLow ^ aRange + aLow), (1 << 24)) >= 0) || Integer.compareUnsigned(k,
                    input.length()) >= 0)) {
                aCode = (aCode << 8) + input.byteAt(k);
                k++;
                aRange <<= 8;
                aLow <<= 8;
            }
            // If range falls below 2^13 before the top bytes agree, it is cut to the distance from
            // low up to the next 2^13 boundary, and then both are shifted.
            while (Integer.compareUnsigned(aRange, (1 << 13)) < 0 && Integer.compareUnsigned(k, input.length()) < 0) {
                aCode = (aCode << 8) + input.byteAt(k);
                k++;
                aRange = (-aLow) << 8 & 0x1fff00;
                aLow <<= 8;
            }
            if (Integer.compareUnsigned(k, input.length()) >= 0) {
                output.resize(outputCount);
                return output.getBytes();
            }
            // The code's offset from low, in units of range/total, picks a slot. symbols turns
            // that slot into a byte, and low and range narrow to that byte's cumulative start and
            // count.
            int temp = Integer.divideUnsigned(aRange, size);
            int decodedByte = symbols.byteAt(Integer.divideUnsigned((aCode - aLow), temp));
            aLow += (freq.readShort(decodedByte * 2)) * temp;
            aRange = temp * (input.byteAt(decodedByte));
            if (Integer.compareUnsigned(outputCount, output.length()) >= 0) {
                output.resize(output.length() + (1 << 20));
            }
            output.setByte(decodedByte, outputCount);
            outputCount++;
        }
    }

    RangeDecoder(
            final boolean cross,
            final boolean chaosBgm) {
        this.cross = cross;
        this.chaosBgm = chaosBgm;
    }
}
