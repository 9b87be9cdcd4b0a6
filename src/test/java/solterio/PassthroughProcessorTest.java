package solterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.davidehrmann.vcdiff.VCDiffEncoderBuilder;

/** VCDIFF deltas decoded as Patcher.patch decodes them, through StreamPatcher and PassthroughProcessor. */
class PassthroughProcessorTest {
	
	/**
	 * Copies from the source and from the target, repeated addresses and literals: for this seed
	 * vcdiff-core writes ADD and COPY in all nine address modes.
	 */
	@Test
	void decodesWhatAnIndependentEncoderWrites() throws IOException {
		final Random random = new Random(3);
		final byte[] source = new byte[4000];
		random.nextBytes(source);
		final ByteArrayOutputStream target = new ByteArrayOutputStream();
		for(int part = 0; part < 80; part++) {
			switch(part % 5) {
				case 0 -> target.write(source, 64 * random.nextInt(60), 32 + random.nextInt(40));
				case 1 -> target.write(random.nextInt(256));
				case 2 -> target.write(source, 1024 * random.nextInt(3), 40);
				case 3 -> target.write(new byte[40], 0, 40);
				default -> target.write(target.toByteArray(), target.size() / 2 & ~15, 48);
			}
		}
		final ByteArrayOutputStream delta = new ByteArrayOutputStream();
		VCDiffEncoderBuilder.builder().withDictionary(source).buildSimple().encode(target.toByteArray(), delta);
		assertArrayEquals(target.toByteArray(), patch(source, delta.toByteArray(), new ByteArrayOutputStream()));
		// Cut short by one byte, it throws and writes nothing.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(IOException.class, () -> patch(source, Arrays.copyOf(delta.toByteArray(), delta.size() - 1), out));
		assertEquals(0, out.size());
	}
	
	/**
	 * A VCD_SOURCE window with COPY and RUN, then a VCD_TARGET window over it with the pair
	 * opcode 163 (ADD 1, COPY 4 mode 0) and a COPY in mode 1 that overlaps what it writes.
	 */
	@Test
	void decodesRunPairAndTargetWindow() throws IOException {
		final byte[] delta = {(byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0, 0,
				1, 8, 0, 10, 12, 0, 1, 3, 1, 'z', 24, 0, 4, 0,
				2, 12, 0, 10, 11, 0, 1, 2, 2, '!', (byte) 163, 38, 8, 5};
		assertEquals("abcdefghzzzz!zzzz!zzzz!", new String(patch("abcdefgh".getBytes(StandardCharsets.US_ASCII), delta,
				new ByteArrayOutputStream()),
				StandardCharsets.US_ASCII));
	}
	
	/** A COPY in mode 1 that counts back past the start is out of range, and nothing is written. */
	@Test
	void copyBeforeTheStartIsOutOfRange() {
		final byte[] delta = {(byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0, 0, 1, 8, 0, 7, 4, 0, 0, 1, 1, 36, 20};
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final IOException thrown = assertThrows(IOException.class, () -> patch("abcdefgh".getBytes(StandardCharsets.US_ASCII),
				delta, out));
		assertEquals("VCDIFF address out of range: -12", thrown.getMessage());
		assertEquals(0, out.size());
	}
	
	private static byte[] patch(final byte[] source, final byte[] delta, final ByteArrayOutputStream out) throws IOException {
		new StreamPatcher(new PassthroughProcessor()).process(ByteBuffer.wrap(source), ByteBuffer.wrap(delta), out);
		return out.toByteArray();
	}
	
}
