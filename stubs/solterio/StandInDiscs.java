package solterio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

import com.davidehrmann.vcdiff.VCDiffEncoderBuilder;

/**
 * Stand-in for the game's two disc images and for the patch data made from the game's own files,
 * neither of which can be had here. Writes disc1.iso and disc2.iso, made-up images in the layout
 * that PatchFile.open reads: header, main program block, file table and index.bin, and files of
 * made-up text stored in every slot (raw, LZSS, range-coded, range-coded LZSS). Given a second
 * folder, it also writes there the stand-in patch resources that fit these images: patchdata.bin,
 * chaosbgm.patchinfo and cross.patchinfo, with deltas made by vcdiff-core's encoder. Everything
 * is deterministic, so the committed resources fit the images that it writes each time.
 * 
 * Usage: java -cp target/classes:target/test-classes solterio.StandInDiscs FOLDER [RESOURCES]
 */
public final class StandInDiscs {
	
	static final int HEADER_SIZE = 0x2440, MAIN_LENGTH = 2473504, TABLE_OFFSET = 0x260000, FILES_OFFSET = 0x270000;
	static final int SYSTEM_CDI = 0x60006009, SYSTEM_CDI_LENGTH = 2055232, ENGLISH_CROSS_CRC = 0x76BE1C8C;
	
	/**
	 * The files that each patch changes, all of them on both discs. chaosbgm's are stored in
	 * slots 2 and 3, cross's in slots 1 and 0, and cross also changes the main program block (-1).
	 */
	static final int[] CHAOSBGM = {0x300061A2, 0x300061A3}, CROSS = {0x60001001, 0x500010A0, -1};
	
	private static final String[] SINGLE_CODES = {"60001001", "60003102", "60003103", "60001002", "60003000",
			"60003001", "60003006", "60006009", "70004000", "70004002", "70004011", "70004020", "E000A000"};
	private static final String[] GROUP_CODES = {"600060", "600062", "500061", "300061", "500010", "300010", "E0008",
			"C0008", "A0008", "700040", "700041", "500040", "500041", "300040", "300041", "E00020", "C00020", "A00020",
			"600010", "A0007", "E0007", "60002", "70004F", "60003"};
	
		public static void main(final String[] args) throws IOException {
			final File folder = new File(args[0]);
			folder.mkdirs();
			write(folder);
			if(args.length > 1)
				writePatches(new File(args[1]));
		}
		
		/**
		 * Writes disc1.iso and disc2.iso to folder. Disc 2 holds the 1629 files of Disc 1 and 6 more;
		 * each name matches exactly one of PatchFile.applyPatch's groups.
		 */
		static void write(final File folder) throws IOException {
			final List<String> names = new ArrayList<>();
			for(final String code : SINGLE_CODES)
				names.add("FILE_" + code);
			for(int number = 0; names.size() < 1635; number++) {
				final String code = GROUP_CODES[number % GROUP_CODES.length];
				names.add("FILE_" + code + String.format("%0" + (8 - code.length()) + "X", 0xA0 + number / GROUP_CODES.length));
			}
			final ByteBuffer index = ByteBuffer.allocate(7228 * 16);
			final byte[][] stored = new byte[names.size()][];
			for(int record = 0; record < 7228; record++) {
				if(record < names.size()) {
					final int id = (int) Long.parseLong(names.get(record).substring(5), 16);
					final byte[] content = content(id);
					stored[record] = store(content, id & 3);
					index.putInt(id).putInt(content.length).putInt((id & 3) << 24).putInt(0);
				} else
					index.putInt(0x10000000 + record).putInt(0).putInt(0).putInt(0);
			}
			final byte[] mainBlock = content(-1);
			for(int disc = 1; disc <= 2; disc++) {
				final int count = disc == 1 ? 1629 : 1635;
				final ByteBuffer table = ByteBuffer.allocate(12 * (count + 4) + (disc == 1 ? 22842 : 22926));
				final ByteArrayOutputStream files = new ByteArrayOutputStream();
				table.put((byte) 1).position(8);
				table.putInt(count + 4);
				final List<String> discNames = new ArrayList<>(List.of("opening.bnr", "debug_font", "index.bin"));
				discNames.addAll(names.subList(0, count));
				for(int entry = 0; entry < discNames.size(); entry++) {
					final byte[] data = entry == 2 ? index.array() : entry < 2 ? content(entry) : stored[entry - 3];
					table.putInt(entry).putInt(FILES_OFFSET + files.size()).putInt(data.length);
					files.write(data);
				}
				for(final String name : discNames)
					table.put(name.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
				final ByteBuffer image = ByteBuffer.allocate(FILES_OFFSET + files.size());
				image.putInt(0x474B3445).putShort((short) 0x3031).put((byte) (disc - 1));
				image.position(0x420);
				image.putInt(HEADER_SIZE).putInt(TABLE_OFFSET).putInt(disc == 1 ? 0xA5C7 : 0xA663);
				image.position(HEADER_SIZE);
				image.put(mainBlock);
				image.position(TABLE_OFFSET);
				image.put(table.array());
				image.position(FILES_OFFSET);
				image.put(files.toByteArray());
				Files.write(new File(folder, "disc" + disc + ".iso").toPath(), image.array());
			}
		}
		
		/**
		 * The decoded contents of file id: up to 207 bytes of made-up text. -1 gives the main
		 * program block. SYSTEM_CDI is 2055232 bytes holding "block" where the cross patch writes
		 * "cross", and four bytes chosen so that its CRC-32 after that edit is the English one.
		 */
		static byte[] content(final int id) {
			final Random random = new Random(id);
			if(id == -1) {
				final byte[] block = new byte[MAIN_LENGTH];
				random.nextBytes(block);
				return block;
			}
			if(id == SYSTEM_CDI) {
				final byte[] file = new byte[SYSTEM_CDI_LENGTH];
				System.arraycopy("block".getBytes(StandardCharsets.US_ASCII), 0, file, 0x176B86, 5);
				final byte[] edited = file.clone();
				System.arraycopy("cross".getBytes(StandardCharsets.US_ASCII), 0, edited, 0x176B86, 5);
				forgeCrc(edited, 0x100, ENGLISH_CROSS_CRC);
				System.arraycopy(edited, 0x100, file, 0x100, 4);
				return file;
			}
			final byte[] text = new byte[48 + random.nextInt(160)];
			for(int at = 0; at < text.length; at++)
				text[at] = (byte) ('a' + random.nextInt(8));
			return text;
		}
		
		/**
		 * What the patches make of file id: 32 bytes rewritten and, except in the main program
		 * block, 24 zero bytes appended.
		 */
		static byte[] patchedContent(final int id) {
			final byte[] original = content(id);
			final byte[] patched = Arrays.copyOf(original, original.length + (id == -1 ? 0 : 24));
			for(int at = 0; at < 32; at++)
				patched[16 + at] = (byte) ('A' + at % 26);
			return patched;
		}
		
		/**
		 * Writes patchdata.bin, chaosbgm.patchinfo and cross.patchinfo to folder. Each entry is eight
		 * ints stored column-major, and patchdata.bin is the zlib stream of all deltas without its
		 * two header bytes.
		 */
		static void writePatches(final File folder) throws IOException {
			final ByteArrayOutputStream deltas = new ByteArrayOutputStream();
			for(final String patch : new String[] {"chaosbgm", "cross"}) {
				final int[] ids = patch.equals("cross") ? CROSS : CHAOSBGM;
				final int[][] columns = new int[8][ids.length];
				for(int entry = 0; entry < ids.length; entry++) {
					final byte[] original = content(ids[entry]), patched = patchedContent(ids[entry]);
					final ByteArrayOutputStream delta = new ByteArrayOutputStream();
					VCDiffEncoderBuilder.builder().withDictionary(original).buildSimple().encode(patched, delta);
					final int[] fields = {ids[entry], original.length, patched.length, deltas.size(), delta.size(),
							Resources.crc32(original), Resources.crc32(patched), Resources.crc32(delta.toByteArray())};
					for(int column = 0; column < 8; column++)
						columns[column][entry] = fields[column];
					delta.writeTo(deltas);
				}
				final ByteBuffer info = ByteBuffer.allocate(32 * ids.length);
				for(final int[] column : columns)
					for(final int value : column)
						info.putInt(value);
				Files.write(new File(folder, patch + ".patchinfo").toPath(), info.array());
			}
			final Deflater deflater = new Deflater(9);
			deflater.setInput(deltas.toByteArray());
			deflater.finish();
			final byte[] buffer = new byte[deltas.size() + 1024];
			final int length = deflater.deflate(buffer);
			Files.write(new File(folder, "patchdata.bin").toPath(), Arrays.copyOfRange(buffer, 2, length));
		}
		
		private static byte[] store(final byte[] content, final int slot) throws IOException {
			return switch(slot) {
				case 1 -> Lzss.compress(content);
				case 2 -> rangeEncode(content);
				case 3 -> rangeEncode(Lzss.compress(content));
				default -> content;
			};
		}
		
		/**
		 * Range-codes data as RangeDecoder.decompress reads it: 256 frequency bytes, then the coder's
		 * output, whose first four bytes are the start code. The decoder stops only where its input
		 * ends, so the last symbol must be followed by at least one normalisation shift; where it
		 * isn't, a frequency is raised by one and the data coded again.
		 */
		static byte[] rangeEncode(final byte[] data) {
			final int[] frequency = new int[256];
			for(final byte value : data)
				frequency[value & 0xFF]++;
			for(int symbol = 0; symbol < 256; symbol++)
				if(frequency[symbol] > 0)
					frequency[symbol] = 1 + frequency[symbol] * 200 / data.length;
			for(int attempt = 0; ; attempt++) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final int[] cumulative = new int[256];
				int total = 0;
				for(int symbol = 0; symbol < 256; symbol++) {
					out.write(frequency[symbol]);
					cumulative[symbol] = total;
					total += frequency[symbol];
				}
				int low = 0, range = -1, shifts = 0;
				for(final byte value : data) {
					final int step = Integer.divideUnsigned(range, total);
					low += cumulative[value & 0xFF] * step;
					range = step * frequency[value & 0xFF];
					for(shifts = 0; Integer.compareUnsigned(low ^ range + low, 1 << 24) < 0; shifts++) {
						out.write(low >>> 24);
						range <<= 8;
						low <<= 8;
					}
					for(; Integer.compareUnsigned(range, 1 << 13) < 0; shifts++) {
						out.write(low >>> 24);
						range = (-low) << 8 & 0x1fff00;
						low <<= 8;
					}
				}
				for(int at = 0; at < 4; at++, low <<= 8)
					out.write(low >>> 24);
				final byte[] coded = out.toByteArray();
				if(shifts > 0 && Arrays.equals(RangeDecoder.decompress(coded), data))
					return coded;
				frequency[data[attempt % data.length] & 0xFF]++;
			}
		}
		
		/**
		 * Sets the four bytes at offset so that the CRC-32 of data becomes crc. CRC-32 is affine in
		 * the data, so the effect of each of the 32 bits is measured and the bits are solved for
		 * over GF(2), through a basis kept by highest bit.
		 */
		private static void forgeCrc(final byte[] data, final int offset, final int crc) {
			Arrays.fill(data, offset, offset + 4, (byte) 0);
			final int base = Resources.crc32(data);
			final int[] basis = new int[32], bits = new int[32];
			for(int bit = 0; bit < 32; bit++) {
				data[offset + bit / 8] ^= 1 << bit % 8;
				int effect = Resources.crc32(data) ^ base, chosen = 1 << bit;
				data[offset + bit / 8] ^= 1 << bit % 8;
				for(int high = 31; high >= 0 && effect != 0; high--) {
					if((effect >>> high & 1) == 0)
						continue;
					if(basis[high] == 0) {
						basis[high] = effect;
						bits[high] = chosen;
						break;
					}
					effect ^= basis[high];
					chosen ^= bits[high];
				}
			}
			int wanted = crc ^ base, solution = 0;
			for(int high = 31; high >= 0; high--) {
				if((wanted >>> high & 1) != 0) {
					wanted ^= basis[high];
					solution ^= bits[high];
				}
			}
			for(int at = 0; at < 4; at++)
				data[offset + at] = (byte) (solution >>> 8 * at);
		}
	
}
