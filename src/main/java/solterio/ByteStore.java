/*
 * Wraps a byte array with unsigned single-byte access and big-endian 16- and 32-bit reads, while
 * putShort can write either byte order. RangeDecoder uses instances of it for its input, output
 * and lookup tables.
 */
package solterio;

import java.nio.ByteBuffer;

final class ByteStore {
    private byte[] data;

    ByteStore() {
        data = new byte[0];
    }

    /**
     * Keeps the given array itself rather than a copy, so setByte writes through to the caller's
     * array until resize replaces it.
     */
    ByteStore(
            final byte[] data) {
        this.data = data;
    }

    final byte[] getBytes() {
        return this.data;
    }

    final int length() {
        return this.data.length;
    }

    /**
     * Copies the first min(old, new) bytes into a fresh array. Growing pads the end with zeros and
     * shrinking drops the tail.
     */
    final void resize(
            final int size) {
        final byte[] out = new byte[size];
        for (int index = 0; index < Math.min(data.length, out.length); index++) {
            out[index] = data[index];
        }
        this.data = out;
    }

    final int byteAt(
            final int index) {
        return data[index] & 0xFF;
    }

    final void setByte(
            final int value,
            final int index) {
        data[index] = (byte) value;
    }

    final int readShort(
            final int offset) {
        return ByteBuffer.wrap(new byte[]{data[offset], data[offset + 1]}).getShort() & 0xFFFF;
    }

    final int readInt(
            final int offset) {
        return ByteBuffer.wrap(new byte[]{
                        data[offset],
                        data[offset + 1],
                        data[offset + 2],
                        data[offset + 3]})
                .getInt();
    }

    /**
     * With msb true the value is written big-endian, matching readShort. With msb false the low
     * byte comes first, so 0x1234 is stored as 0x34, 0x12 and readShort would then return 0x3412.
     */
    final void putShort(
            final int value,
            final int offset,
            final boolean msb) {
        final ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.putShort((short) value);
        final byte[] tmp = buffer.array();
        if (!msb) {
            this.data[offset] = tmp[1];
            this.data[offset + 1] = tmp[0];
        } else {
            this.data[offset] = tmp[0];
            this.data[offset + 1] = tmp[1];
        }
    }

}
