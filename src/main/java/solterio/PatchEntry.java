package solterio;

final class PatchEntry {
	
	final int gameId;
	int actualCrc;
	int outputLength;
	int dataOffset;
	int dataSize;
	int patchedCrc, originalCrc, sourceCrc;
		
		/**
		 * Takes the first eight ints in field order, from gameId through sourceCrc.
		 */
		PatchEntry(final int[] entry) {
			gameId = entry[0];
			actualCrc = entry[1];
			outputLength = entry[2];
			dataOffset = entry[3];
			dataSize = entry[4];
			patchedCrc = entry[5];
			originalCrc = entry[6];
			sourceCrc = entry[7];
		}
		
		/**
		 * Equality uses gameId only.
		 */
		@Override
		public final boolean equals(final Object compared) {
			return compared == null || !(compared instanceof PatchEntry) ? false : ((PatchEntry) compared).gameId == gameId;
		}
		
}
