/*
 * Describes one named file stored at a byte range of a PatchFile, and readBytes seeks the
 * archive's input to offset and reads size bytes from there. Equality compares names only, and
 * newSize, newOffset and active can change while the stored location stays fixed.
 */
package solterio;

import java.io.IOException;

final class FileEntry {
	
	final String name;
	
	final int id;
	final int offset;
	final int size;
	      int newSize, newOffset;
	      boolean active;
	
	      DiscImage owner;
	
		FileEntry(final PatchFile origin, final String name, final int id, final int offset, final int size) {
			archive = origin;
			active = true;
			this.name = name;
			this.id = id;
			this.offset = offset;
			this.size = size;
		}
		
		final byte[] readBytes() throws IOException {
			final byte[] bytes = new byte[size];
			archive.input.seek(offset);
			archive.input.read(bytes);
			return bytes;
		}
		
		@Override
		public final boolean equals(final Object compared){
			return compared == null || !(compared instanceof FileEntry) ? false : name.equals(((FileEntry) compared).name);
		}
	
	private PatchFile archive;
	
}
