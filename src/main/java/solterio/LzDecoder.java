/*
 * Decodes one int per call, chosen by prediction: a raw value, a distance back from outPos, a
 * delta on a history slot, or a byte-indexed cache lookup. Reads go through a duplicate, so source
 * advances only on success, and -2 means no input or a failed read.
 */
package solterio;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class LzDecoder extends BaseDecoder {
	
	public LzDecoder() {}
	
	public LzDecoder(final short histLen, final short cacheSize) {
		super(histLen, cacheSize);
	}
	
	@Override
	public final void reset() {
		Arrays.fill(history, 0);
		Arrays.fill(cache, 0);
		position = 0;
	}
	
	@Override
	public final int decode(final int outPos, final short prediction, final ByteBuffer source) {
		if(source.remaining() == 0)
			return -2;
		int predict = 0, value = 0;
		final ByteBuffer temp = source.duplicate();
		// With the default sizes, headerSize is 6 and the cache holds 3 blocks of 256, so
		// predictions 6 to 8 pick a block and the next byte picks the entry.
		if(prediction >= headerSize() && prediction <= headerSize() + cache.length / 256 - 1)
			predict = cache[((prediction - headerSize()) << 8) + (0xFF & temp.get())];
		else {
			try {
				value = IntReader.read(temp);
			} catch (final DecodeException e) {
				return -2;
			}
			if(prediction == 0)
				predict = value;
			else if(prediction == 1)
				predict = outPos - value;
			else if(prediction >= 2 && prediction < headerSize())
				predict = value + history[prediction - 2];
			else
				throw new IllegalArgumentException();
		}
		if(history.length > 0) {
			history[position] = predict;
			position = (position + 1) % history.length;
		}
		if(cache.length > 0)
			cache[Math.floorMod(predict, cache.length)] = predict;
		source.position(temp.position());
		return predict;
	}

}
