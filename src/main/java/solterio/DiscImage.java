package solterio;

import java.io.IOException;

/**
 * Holds one game image's id, checksum and cipher key, plus up to three file entries selected by
 * disc number 1 to 3.
 */
final class DiscImage {
	
	final int gameId;
				int fileCrc;
				byte cipherKey;
	final byte slot;
	final int extra;
	
	      FileEntry fileOne;
	      FileEntry fileTwo;
	      FileEntry fileThree;
	
		/**
		 * Slot values 0x01000000, 0x02000000 and 0x03000000 set both cipherKey and slot to 1, 2 or
		 * 3. Any other value sets both to 0. origin is not stored.
		 */
		DiscImage(final PatchFile origin, final int game, final int image, final int slot, final int volume) {
			gameId = game;
			fileCrc = image;
			switch(slot) {
				case 0x01000000:
					cipherKey = 1;
					this.slot = 1;
					break;
				case 0x02000000:
					cipherKey = 2;
					this.slot = 2;
					break;
				case 0x03000000:
					cipherKey = 3;
					this.slot = 3;
					break;
				default:
					cipherKey = 0;
					this.slot = 0;
					break;
			}
			extra = volume;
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
		 * the entry's bytes decoded with cipherKey.
		 */
		final byte[] readEntry(final int discNumber) throws IOException {
			final FileEntry entry = entryAt(discNumber);
			return entry == null ? null : Codec.decode(entry.readBytes(), cipherKey);
		}
		
}
