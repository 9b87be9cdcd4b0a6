package solterio;

/**
 * The six 256-entry tables that SymbolDecoder reads an instruction byte through. codes hold the
 * instruction type (NOOP 0, ADD 1, RUN 2, COPY 3), values its size, 0 meaning that the size
 * follows as an integer, and seconds the COPY mode. The pending tables hold the second
 * instruction of a pair, with code 0 where there is none.
 */
public final class CodingTables {
	
	/**The default code table of RFC 3284, section 5.6.*/
	static final CodingTables DEFAULT = new CodingTables();
	
	final byte[] codes = new byte[256], values = new byte[256], seconds = new byte[256];
	final byte[] pendingCodes = new byte[256], pendingValues = new byte[256], pendingSeconds = new byte[256];
	
		/**
		 * Entry 0 is RUN, 1 to 18 ADD sizes 0 to 17, 19 to 162 COPY sizes 0 and 4 to 18 for each
		 * of the nine modes, then the pairs: ADD 1-4 with COPY 4-6 for modes 0 to 5, ADD 1-4 with
		 * COPY 4 for modes 6 to 8, and last COPY 4 of each mode with ADD 1.
		 */
		private CodingTables() {
			int index = 0;
			set(codes, values, seconds, index++, 2, 0, 0);
			for(int size = 0; size <= 17; size++)
				set(codes, values, seconds, index++, 1, size, 0);
			for(int mode = 0; mode <= 8; mode++) {
				set(codes, values, seconds, index++, 3, 0, mode);
				for(int size = 4; size <= 18; size++)
					set(codes, values, seconds, index++, 3, size, mode);
			}
			for(int mode = 0; mode <= 8; mode++) {
				for(int addSize = 1; addSize <= 4; addSize++) {
					for(int copySize = 4; copySize <= (mode <= 5 ? 6 : 4); copySize++) {
						set(codes, values, seconds, index, 1, addSize, 0);
						set(pendingCodes, pendingValues, pendingSeconds, index++, 3, copySize, mode);
					}
				}
			}
			for(int mode = 0; mode <= 8; mode++) {
				set(codes, values, seconds, index, 3, 4, mode);
				set(pendingCodes, pendingValues, pendingSeconds, index++, 1, 1, 0);
			}
		}
		
		private static void set(final byte[] code, final byte[] value, final byte[] second, final int index,
				final int type, final int size, final int mode) {
			code[index] = (byte) type;
			value[index] = (byte) size;
			second[index] = (byte) mode;
		}
	
}
