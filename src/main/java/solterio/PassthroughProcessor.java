package solterio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decodes a VCDIFF delta (RFC 3284) against the source given to setInput. Each window's
 * instructions come through a SymbolDecoder over its instructions section, and each COPY address
 * through an LzDecoder over its addresses section. The whole target is built before any of it is
 * written, so a delta that can't be decoded throws IOException and writes nothing.
 */
public final class PassthroughProcessor implements Processor {
	
	private static final int  VCD_SOURCE = 1, VCD_TARGET = 2;
	private static final byte ADD = 1, RUN = 2, COPY = 3, END = 5;
	
	private final SymbolDecoder instructions = new SymbolDecoder();
	private final LzDecoder     addresses    = new LzDecoder();
	private       ByteBuffer    source;
	
		@Override
		public final void setInput(final ByteBuffer newSource) {
			source = newSource;
		}
		
		@Override
		public final void rewind() {
			source.rewind();
		}
		
		/**
		 * The header is the magic D6 C3 C4 00 and a Hdr_Indicator of 0: neither a secondary
		 * compressor nor an own code table is supported. Windows follow to the end of the delta.
		 */
		@Override
		public final void process(final ByteBuffer delta, final OutputStream out) throws IOException {
			try {
				if(delta.getInt() != 0xD6C3C400 || delta.get() != 0)
					throw new IOException("Not a plain VCDIFF delta");
				byte[] target = new byte[0];
				while(delta.hasRemaining())
					target = decodeWindow(delta, target);
				out.write(target);
			} catch(final BufferUnderflowException | IndexOutOfBoundsException exception) {
				throw new IOException("VCDIFF delta cut short", exception);
			}
		}
		
		/**
		 * Decodes one window and returns the target so far with it appended. Its segment is a part
		 * of the source (VCD_SOURCE) or of the target decoded so far (VCD_TARGET). A COPY address
		 * below the segment length reads the segment, else the window itself, byte by byte, so a
		 * copy may overlap what it writes.
		 */
		private byte[] decodeWindow(final ByteBuffer delta, final byte[] target) throws IOException {
			final byte indicator = delta.get();
			int segmentLength = 0, segmentPosition = 0;
			if((indicator & (VCD_SOURCE | VCD_TARGET)) != 0) {
				segmentLength = IntReader.read(delta);
				segmentPosition = IntReader.read(delta);
			}
			final ByteBuffer segment = (indicator & VCD_TARGET) != 0 ? ByteBuffer.wrap(target) : source;
			// The length of the delta encoding is not needed.
			IntReader.read(delta);
			final byte[] window = new byte[IntReader.read(delta)];
			if(delta.get() != 0)
				throw new IOException("Compressed VCDIFF sections are not supported");
			final int dataLength = IntReader.read(delta), instructionLength = IntReader.read(delta),
			          addressLength = IntReader.read(delta);
			final ByteBuffer data = section(delta, dataLength);
			instructions.setInput(section(delta, instructionLength));
			final ByteBuffer addressSection = section(delta, addressLength);
			addresses.reset();
			final AtomicInteger size = new AtomicInteger(), mode = new AtomicInteger();
			int position = 0;
			for(byte type; (type = instructions.decode(size, mode)) != END; position += size.get()) {
				if(size.get() > window.length - position)
					throw new IOException("VCDIFF instruction runs past its target window");
				switch(type) {
					case ADD -> data.get(window, position, size.get());
					case RUN -> Arrays.fill(window, position, position + size.get(), data.get());
					case COPY -> {
						final int here = segmentLength + position;
						final int address = addresses.decode(here, (short) mode.get(), addressSection);
						if(address < 0 || address >= here)
							throw new IOException("VCDIFF address out of range: " + address);
						for(int index = 0; index < size.get(); index++) {
							final int from = address + index;
							window[position + index] = from < segmentLength ? segment.get(segmentPosition + from)
							                                                : window[from - segmentLength];
						}
					}
				}
			}
			if(position != window.length)
				throw new IOException("VCDIFF target window is " + position + " bytes, not " + window.length);
			final byte[] joined = Arrays.copyOf(target, target.length + window.length);
			System.arraycopy(window, 0, joined, target.length, window.length);
			return joined;
		}
		
		/**Returns the next length bytes of the delta as a buffer of their own and moves past them.*/
		private static ByteBuffer section(final ByteBuffer delta, final int length) {
			final ByteBuffer section = delta.slice(delta.position(), length);
			delta.position(delta.position() + length);
			return section;
		}
	
}
