package solterio;

import java.io.IOException;

/**
 * Holds one index.bin record: a file's id, decoded length and slot, plus up to three file entries
 * selected by disc number 1 to 3.
 */
final class DiscImage {
	
	final int gameId;
				int decodedLength;
				byte tableSlot;
	final byte slot;
	final int extra;
	
	      FileEntry fileOne;
	      FileEntry fileTwo;
	      FileEntry fileThree;
	
		/**
		 * Slot values 0x01000000, 0x02000000 and 0x03000000 set both tableSlot and slot to 1, 2 or
		 * 3. Any other value sets both to 0. origin is not stored.
		 */
		DiscImage(final PatchFile origin, final int game, final int length, final int slot, final int extra) {
			gameId = game;
			decodedLength = length;
			switch(slot) {
				case 0x01000000:
					tableSlot = 1;
					this.slot = 1;
					break;
				case 0x02000000:
					tableSlot = 2;
					this.slot = 2;
					break;
				case 0x03000000:
					tableSlot = 3;
					this.slot = 3;
					break;
				default:
					tableSlot = 0;
					this.slot = 0;
					break;
			}
			this.extra = extra;
		}
		
		final FileEntry entryAt(final int discNumber) {
			switch(discNumber) {
				case 1: return fileOne;
				case 2: return fileTwo;
				case 3: return fileThree;
				default: return null;
			}
		}
		
		/**
		 * Returns null when discNumber is not 1 to 3 or that entry is unset. Otherwise it returns
		 * the entry's bytes decoded with tableSlot.
		 */
		final byte[] readEntry(final int discNumber) throws IOException {
			final FileEntry entry = entryAt(discNumber);
			return entry == null ? null : Codec.decode(entry.readBytes(), tableSlot);
		}
		
}
