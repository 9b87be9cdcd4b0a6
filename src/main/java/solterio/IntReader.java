package solterio;

import java.nio.ByteBuffer;

final class IntReader {
	
	/**Reads one VCDIFF integer and moves the buffer past it.
	 * 
	 * Base 128, most significant group first, with the high bit set on every byte but the last.
	 * Example: 0x81 0x00 gives 128.
	 */
	static final int read(final ByteBuffer source) throws DecodeException {
		long value = 0;
		while(source.hasRemaining()) {
			final byte next = source.get();
			value = value << 7 | (next & 0x7F);
			if(value > Integer.MAX_VALUE)
				throw new DecodeException("VCDIFF integer overflows an int");
			if(next >= 0)
				return (int) value;
		}
		throw new DecodeException("VCDIFF integer cut short");
	}
	
}
