package solterio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Table-driven decoder that reads symbol codes from a buffer. */

public final class SymbolDecoder {
	
	                                  /**
	                                   * markPosition -1 means nothing is saved, so rewind does
	                                   * nothing. pending 256 means no pending entry, a value no
	                                   * byte can take.
	                                   */
	                                  private       int      markPosition = -1;
	                                  private       short    pending, savedPending;
	private final                     CodingTables   tables;
	          private ByteBuffer source;
	
		/**Instantiates a SymbolDecoder using the default coding tables.*/
		public SymbolDecoder() {
			tables = CodingTables.DEFAULT;
		}
	
		/**Instantiates a SymbolDecoder using the given coding tables.*/
		public SymbolDecoder(final CodingTables set) {
			tables = set;
		}
	
		/**Sets the input buffer to decode from.*/
		public final void setInput(final ByteBuffer newSource) {
			source = newSource;
			markPosition = -1;
			pending = 256;
			savedPending = 256;
		}
		
		/**Returns the code of the next symbol, or 5 when the input runs out; stores the symbol's value and table index in the given holders.*/
		public final byte decode(final AtomicInteger outSymbolValue, final AtomicInteger outHistTableIndex) {
			// Saves the position and pending entry first, so rewind can undo this whole call.
			markPosition = source.position();
			savedPending = pending;
			byte valueBits, symbolValue, histTableIndex;
			do {
				if (pending != 256) { // -> previous entry was set pending
					final byte pendingEntry = (byte)pending;
					pending = 256;
					valueBits = tables.pendingCodes[pendingEntry & 0xFF];
					symbolValue = tables.pendingValues[pendingEntry & 0xFF];
					histTableIndex = tables.pendingSeconds[pendingEntry & 0xFF];
					break;
				}
				if (!source.hasRemaining()) {
					return 5; // -> reached the end of the buffer
				}
				final byte convertEntry = source.get();
				if (tables.pendingCodes[convertEntry & 0xFF] != 0) {
					// The byte is sign-extended, so 0xFF becomes -1, which still differs from 256
					// and is masked back when read. Its pending symbol is returned by the next
					// call before any new byte is read.
					pending = convertEntry;
				}
				valueBits = tables.codes[convertEntry & 0xFF];
				symbolValue = tables.values[convertEntry & 0xFF];
				histTableIndex = tables.seconds[convertEntry & 0xFF];
			} while (valueBits == 0);
			// A table value of 0 means the value follows as an integer in the input. If that
			// integer cannot be read, the call is undone and returns 5, as at end of input.
			if (symbolValue == 0) {
				try {
					outSymbolValue.set(IntReader.read(source));
				} catch (DecodeException exception) {
					rewind();
					return 5;
				}
			} else {
				outSymbolValue.set(symbolValue);
			}
			outHistTableIndex.set(histTableIndex);
			return valueBits;
		}
		
		/** Restores the buffer position and pending entry saved by the last call to {@link #decode}. */
		public final void rewind() {
			if (markPosition >= 0) {
				source.position(markPosition);
				pending = savedPending;
			}
		}
	
	/**
	 * Swaps the buffer but keeps any pending entry, so decoding continues across buffers. rewind
	 * has no effect until the next decode.
	 */
	final void setInputKeepState(final ByteBuffer buffer) {
		source = buffer;
		markPosition = -1;
		savedPending = pending;
	}
}
