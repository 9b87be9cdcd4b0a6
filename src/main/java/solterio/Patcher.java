package solterio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the patch entries for the chosen options and applies, checks and verifies them for one
 * disc number.
 */
final class Patcher {
	
	    private final ArrayList<PatchEntry> entries = new ArrayList<>();
	private final PatchEntry[]   patchEntries;
	
	private final RangeDecoder currentOptions;
	
	final         int            discNumber;
	
		/**
		 * Patch lists load in a fixed order: "chaosbgm" before "cross".
		 * patch() applies entries in that same order. If loading fails, patchData is reset to null
		 * and the entries read so far are kept.
		 */
		Patcher(final RangeDecoder options, final int discNumber) {
			this.discNumber = discNumber;
			currentOptions = options;
			final ArrayList<String> selectedPatches = new ArrayList<>();
			if(currentOptions.chaosBgm)
				selectedPatches.add("chaosbgm");
			if(currentOptions.cross)
				selectedPatches.add("cross");
				try {
					Resources.loadPatchData();
					for(final String patchName : selectedPatches)
						parseEntries(Resources.loadPatchInfo(patchName));
				} catch(IOException exception) {
					Resources.patchData = null;
					Main.printMessage(-1);
					Main.printMessage(34);
					Main.terminate();
					patchEntries = entries.toArray(new PatchEntry[0]);
					return;
				}
			patchEntries = entries.toArray(new PatchEntry[0]);
			entries.clear();
		}
		
		/**
		 * With cross set, SYSTEM_CDI is accepted even without a matching entry, because patch()
		 * edits that file directly.
		 */
		final boolean isCompatible(final DiscImage image) {
			if(currentOptions.cross && image.gameId == SYSTEM_CDI)
				return true;
			for(final PatchEntry entry : patchEntries) {
				if(entry.gameId == image.gameId)
					return true;
			}
			return false;
		}
		
	/**
	 * The data is column-major, with 32 bytes per entry split into eight big-endian ints. All
	 * first ints come first, then all second ints, and so on. For example, with 3 entries, entry
	 * 1's third int starts at 1*4 + 2*4*3 = 28. Bytes beyond a multiple of 32 are ignored.
	 */
	private final void parseEntries(final byte[] rawEntries) {
		final int[][] intEntries = new int[rawEntries.length / 32][8];
		final int entryCount = rawEntries.length / 32;
		for(int i = 0; i < 8; i++) {
			for(int j = 0; j < entryCount; j++)
				intEntries[j][i] = Resources.readInt(rawEntries, j * 4 + i * 4 * entryCount);
		}
		for(int i = 0; i < entryCount; i++)
			entries.add(new PatchEntry(intEntries[i]));
	}
		
		/**
		 * Every entry matching gameId is applied in list order, each to the previous result. A
		 * game with no entry and no direct edit returns the same array.
		 */
		final byte[] patch(final int gameId, final byte[] data) throws IOException {
			byte[] patchedData = data;
			for(final PatchEntry entry : patchEntries) {
				if(entry.gameId == gameId) {
					final byte[] patchData = Arrays.copyOfRange(Resources.patchData, entry.dataOffset, entry.dataOffset + entry.dataSize);
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final StreamPatcher patcher = new StreamPatcher(new PassthroughProcessor());
					patcher.process(ByteBuffer.wrap(patchedData), ByteBuffer.wrap(patchData), out);
					patchedData = out.toByteArray();
				}
			}
			// With the cross patch selected, four bytes of this file are edited in place
			if(gameId == SYSTEM_CDI && currentOptions.cross && patchedData.length == 2055232) {
				// These fixed offsets are written only when the length is exactly 2055232; any
				// other length is returned untouched.
				patchedData[0x176B86] = 0x63;
				patchedData[0x176B87] = 0x72;
				patchedData[0x176B89] = 0x73;
				patchedData[0x176B8A] = 0x73;
			}
			return patchedData;
		}
		
		/**
		 * A matching entry requires both its outputLength and its outputCrc, and only the first
		 * match is checked. For SYSTEM_CDI without an entry, the CRC must match the constant
		 * chosen by cross.
		 */
		final int verify(final int gameId, final byte[] image) {
			final int crc = Resources.crc32(image);
			for(final PatchEntry entry : patchEntries) {
				if(entry.gameId == gameId) {
					if(entry.outputLength != image.length)
						return OUTPUT_INVALID_SIZE;
					else if(crc != entry.outputCrc)
						return OUTPUT_INVALID_CRC;
					return OUTPUT_PATCHED;
				}
			}
			if(gameId == SYSTEM_CDI) {
				if(currentOptions.cross) {
					if(crc != VEGACRP_CRC32)
						return OUTPUT_REGION_INVALID;
					return OUTPUT_PATCHED;
				}
				if(crc != VEGAUSA_CRC32)
					return OUTPUT_REGION_INVALID;
				return OUTPUT_PATCHED;
			}
			return OUTPUT_GAMEID_INVALID;
		}
	
		/**
		 * Returns false if any entry fails a check. An already patched source only prints a
		 * notice, and OUTPUT_GAMEID_INVALID matches no case here, so it passes without output.
		 */
		final boolean verifyAll() {
			boolean valid = true;
			for(final PatchEntry entry : patchEntries) {
				final int status = checkEntry(entry);
				switch(status) {
					case FILEDATA_INVALID:
						Main.printFormatted(Resources.messages[69], entry.gameId);
						valid = false;
						break;
					case PATCHDATA_CHECKSUM_MISMATCH:
						Main.printFormatted(Resources.messages[68], entry.gameId, entry.dataOffset, entry.dataCrc);
						valid = false;
						break;
					case FILEDATA_CHECKSUM_MISMATCH:
						Main.printFormatted(Resources.messages[67], entry.gameId, entry.sourceLength, entry.sourceCrc);
						valid = false;
						break;
					case FILEDATA_SIZE_MISMATCH:
						Main.printFormatted(Resources.messages[66], entry.gameId, entry.sourceCrc, entry.sourceLength);
						valid = false;
						break;
					case PATCHDATA_VALID: break;
					case FILEDATA_ALREADY_PATCHED:
						Main.printFormatted(Resources.messages[65], entry.gameId);
						break;
				}
			}
			return valid;
		}
		
			/**
			 * The patch data CRC is checked first, then the source size, then the source CRC. On a
			 * mismatch the found value is written into dataOffset, sourceCrc or sourceLength so
			 * verifyAll can print it. That entry's fields no longer hold the patch values
			 * afterwards.
			 */
			private int checkEntry(final PatchEntry entry) {
				final byte[] data = Arrays.copyOfRange(Resources.patchData, entry.dataOffset, entry.dataOffset + entry.dataSize);
				int crc;
				if((crc = Resources.crc32(data)) != entry.dataCrc) {
					entry.dataOffset = crc;
					return PATCHDATA_CHECKSUM_MISMATCH;
				}
				final DiscImage record = PatchFile.findRecord(entry.gameId);
				if(record == null)
					return OUTPUT_GAMEID_INVALID;
				else try {
					final byte[] patchSource = record.readEntry(discNumber);
					// Either the source length or the patched output length is accepted, so an
					// already patched file reaches the CRC check.
					if(patchSource.length != entry.sourceLength && patchSource.length != entry.outputLength) {
						entry.sourceCrc = patchSource.length;
						return FILEDATA_SIZE_MISMATCH;
					}
					if((crc = Resources.crc32(patchSource)) == entry.outputCrc)
						return FILEDATA_ALREADY_PATCHED;
					if(crc == entry.sourceCrc)
						return PATCHDATA_VALID;
					entry.sourceLength = crc;
					return FILEDATA_CHECKSUM_MISMATCH;
				} catch (final IOException exception) {
					return FILEDATA_INVALID;
				}
			}
		
	private static final int SYSTEM_CDI       = 0x60006009,
							 VEGACRP_CRC32    = 0x76BE1C8C,
							 VEGAUSA_CRC32    = 0xAD9616FC;
	
	private static final int PATCHDATA_VALID              = 1,
	                         FILEDATA_INVALID             = -3003,
	                         PATCHDATA_CHECKSUM_MISMATCH  = -3002,
			                 FILEDATA_CHECKSUM_MISMATCH   = -3001,
			                 FILEDATA_SIZE_MISMATCH       = -3000,
			                 FILEDATA_ALREADY_PATCHED     = 2;
	
	public static final int OUTPUT_PATCHED               = 1,
	                        OUTPUT_GAMEID_INVALID        = -3004,
	                        OUTPUT_INVALID_SIZE          = -3005,
	                        OUTPUT_INVALID_CRC           = -3006,
	                        OUTPUT_REGION_INVALID        = -3007;
	
}
