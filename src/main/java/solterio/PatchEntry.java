/*
 * Holds one patch record of eight ints: target file id, source and output lengths, patch data
 * range and three CRCs. Equality uses only gameId, and the non-final fields are overwritten with
 * found values by Patcher's checks.
 */
package solterio;

final class PatchEntry {
	
	final int gameId;
	int sourceLength;
	int outputLength;
	int dataOffset;
	int dataSize;
	int sourceCrc, outputCrc, dataCrc;
		
		/**
		 * Takes the first eight ints in field order, from gameId through dataCrc.
		 */
		PatchEntry(final int[] entry) {
			gameId = entry[0];
			sourceLength = entry[1];
			outputLength = entry[2];
			dataOffset = entry[3];
			dataSize = entry[4];
			sourceCrc = entry[5];
			outputCrc = entry[6];
			dataCrc = entry[7];
		}
		
		@Override
		public final boolean equals(final Object compared) {
			return compared == null || !(compared instanceof PatchEntry) ? false : ((PatchEntry) compared).gameId == gameId;
		}
		
}
