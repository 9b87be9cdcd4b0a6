package solterio;

import java.nio.ByteBuffer;

/**Base class for value decoders that keep a ring of recent values and a value cache.
 */
abstract class BaseDecoder {
	
	               int   position;
	final          int[] history;
	final          int[] cache;

	/**
	 * Defaults to a history of 4 values and 3 cache tables.
	 */
	protected BaseDecoder() {
		this((short)4, (short)3);
	}

	protected BaseDecoder(final short newHistLen, final short newCacheSize) {
		history = new int[newHistLen];
		// Each cache table has 256 slots, so the default cache holds 3 << 8 = 768 ints.
		cache = new int[newCacheSize << 8];
	}

	/**Resets the decoder state.
	 */
	public abstract void reset();

	/**Returns the decoder header size, equivalent to 2 + history length.
	 */
	public final short headerSize() {
		// With the default history length of 4, this is 6.
		return (short) (2 + history.length);
	}

	/**Decodes the next value from an input buffer.
	 * 
	 * @param outPos The current index in the decoder's data output.
	 * @param prediction Selects how the value is decoded.
	 * @param source The buffer from which to read input data.
	 * @return The decoded value.
	 */
	public abstract int decode(final int outPos, final short prediction, final ByteBuffer source);

}
