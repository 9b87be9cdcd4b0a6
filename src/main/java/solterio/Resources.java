/*
 * Holds the program's shared text and patch resources. Messages are chosen once at class load from
 * the default locale's language, German or English, and callers address them by fixed index. Patch
 * data is read from a classpath resource, inflated and cached in a static field, while patch info
 * files are returned raw. readInt and crc32 give the big-endian ints and signed CRC values that
 * the patch records are compared against.
 */
package solterio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class Resources {
	
	/**
	 * Compares only the language code of the default locale at class initialization, so a German
	 * locale of any country selects German text, and later locale changes are not seen.
	 */
	private static boolean isGerman = Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
	
	/**
	 * The index comments are the lookup keys: callers use the number, such as 52 for the dialog
	 * title or 65 to 69 for check results. Empty strings keep unused slots in place, and any
	 * insert shifts every later message. Entries with %s, %d or %08X are format patterns filled by
	 * the caller.
	 */
	static final String[] messages = {
		
		/* 00 */ isGerman ? "Kopiere " : "Copying ",
		/* 01 */ isGerman ? "Patche " : "Patching ",
		/* 02 */ "Baten Kaitos Origins Patch Tool v1.1 (Example Works)",
		/* 03 */ isGerman ? "Japanische Version nicht unterstützt: %s" : "The Japanese version is not supported: %s",
		/* 04 */ isGerman ? "Kein Baten Kaitos Origins-Image: %s" : "Not a Baten Kaitos Origins image: %s",
		/* 05 */ isGerman ? "Fehler beim Lesen: %s" : "Error while reading: %s",
		/* 06 */ isGerman ? "Dateisystem ungültig: %s" : "File system invalid: %s",
		/* 07 */ isGerman ? "Indexdatei ungültig: %s" : "Index file invalid: %s",
		/* 08 */ isGerman ? "Bereits gepatchtes Image: %s" : "Image already patched: %s",
		/* 09 */ isGerman ? "Ignoriere weiteres Disc 1-Image: %s" : "Ignoring additional Disc 1 image: %s",
		/* 10 */ isGerman ? "Ignoriere weiteres Disc 2-Image: %s" : "Ignoring additional Disc 2 image: %s",
		/* 11 */ isGerman ? "Disc 1-Image gefunden: %s" : "Found Disc 1 image: %s",
		/* 12 */ isGerman ? "Disc 2-Image gefunden: %s" : "Found Disc 2 image: %s",
		/* 13 */ isGerman ? "Keine Images im aktuellen Ordner gefunden." : "No images found in current folder.",
		/* 14 */ isGerman ? "Nur Disc 1 im aktuellen Ordner gefunden." : "Only a Disc 1 image was found in the current folder.",
		/* 15 */ isGerman ? "Nur Disc 2 im aktuellen Ordner gefunden." : "Only a Disc 2 image was found in the current folder.",
		/* 16 */ isGerman ? "Beide Images gefunden." : "Found both images.",
		/* 17 */ isGerman ? "Das Programm ist am Ende angelangt." : "The program has terminated.",
		/* 18 */ isGerman ? "Du kannst dieses Fenster nun schließen." : "You may close the window now.",
		/* 19 */ isGerman ? "Suche Images in aktuellem Ordner..." : "Searching for images in current folder...",
		/* 20 */ isGerman ? "Lade Patchdaten..." : "Loading patch data...",
		/* 21 */ isGerman ? "Prüfe Discs..." : "Checking Discs...",
		/* 22 */ isGerman ? "Die Discs sind mit diesem Patch nicht kompatibel." : "The discs are incompatible with this patch.",
		/* 23 */ isGerman ? "Patche Discs..." : "Patching Discs...",
		/* 24 */ isGerman ? "Prüfe Disc 1..." : "Checking Disc 1...",
		/* 25 */ isGerman ? "Prüfe Disc 2..." : "Checking Disc 2...",
		/* 26 */ isGerman ? "Disc 1 ist mit diesem Patch nicht kompatibel." : "Disc 1 is incompatible with this patch.",
		/* 27 */ isGerman ? "Disc 2 ist mit diesem Patch nicht kompatibel." : "Disc 2 is incompatible with this patch.",
		/* 28 */ "OK.",
		/* 29 */ isGerman ? "Patche Disc 1..." : "Patching Disc 1...",
		/* 30 */ isGerman ? "Patche Disc 2..." : "Patching Disc 2...",
		/* 31 */ isGerman ? "Fertig!" : "Done!",
		/* 32 */ isGerman ? "Fehler beim Suchen nach Images." : "Error while searching for images.",
		/* 33 */ "#################################################",
		/* 34 */ isGerman ? "Fehler beim Laden der Patchdaten." : "Error while loading patch data.",
		/* 35 */ isGerman ? "Warnung" : "Warning",
		/* 36 */ isGerman ? "Es wurde nur ein Image gefunden. Der Discwechsel wird nicht funktionieren, wenn nicht beide Images mit denselben"
		                   + " Einstellungen gepatched werden. Trotzdem fortfahren?" :
		                   "Only one image file was found. Unless both images are patched with the same settings, changing discs within"
		                   + " the game will be broken. Proceed anyway?",
		/* 37 */ "",
		/* 38 */ "",
		/* 39 */ isGerman ? "Kreuz in Wega-Baustelle" : "Cross at Vega Building Site",
		/* 40 */ isGerman ? "Kampfmusik Chaostanz 2" : "Battle BGM Chaotic Dance 2",
		/* 41 */ "",
		/* 42 */ "",
		/* 43 */ "",
		/* 44 */ "",
		/* 45 */ isGerman ? "Text in Datei %s wurde nicht geändert: Nicht englische Version" :
		                   "Text in %s was not patched because this is not the English version",
		/* 46 */ "",
		/* 47 */ "",
		/* 48 */ "",
		/* 49 */ "",
		/* 50 */ "",
		/* 51 */ "",
		/* 52 */ isGerman ? "Wähle die anzuwendenden Patches" : "Select patches to apply",
		/* 53 */ "",
		/* 54 */ isGerman ? "<html>Ersetzt den Metallblock, an den Sagi gebunden wird, durch ein Kreuz, wie im japanischen Original.</html>" :
		                   "<html>Replaces the metal block to which Sagi is temporarily bound with a cross, matching the original Japanese"
		                   + " version.</html>",
		/* 55 */ isGerman ? "<html>Stellt die Originalfassung der Kampfmusik \"Chaostanz 2\" wieder her, deren Gesang in der"
		                   + " amerikanischen Fassung zensiert wurde.</html>" : "<html>Restores the original version of the battle BGM"
		                   + " \"Chaotic Dance 2\", the lyrics of which have been censored for the American release.</html>",
		/* 56 */ "",
		/* 57 */ "",
		/* 58 */ "",
		/* 59 */ "",
		/* 60 */ "",
		/* 61 */ isGerman ? "Patches anwenden" : "Apply Patches",
		/* 62 */ isGerman ? "Abbrechen" : "Cancel",
		/* 63 */ "",	
		/* 64 */ "",
		/* 65 */ isGerman ? "Quelldatei bereits gepatched: %08X" : "Source file has already been patched: %08X",
		/* 66 */ isGerman ? "Quelldatei %08X hat falsche Länge: %d, erwartet: %d" : "Source file %08X has wrong length: %d, expected: %d",
		/* 67 */ isGerman ? "Quelldatei %08X hat falsche Prüfsumme: %08X, erwartet: %08X" :
		                   "Source file %08X has wrong checksum: %08X, expected: %08X",
		/* 68 */ isGerman ? "Patchdatei %08X hat falsche Prüfsumme: %08X, erwartet: %08X" :
		                   "Patch file %08X has wrong checksum: %08X, expected: %08X",
		/* 69 */ isGerman ? "Fehler beim Prüfen der Datei %08X." : "Error while checking file %08X.",
		/* 70 */ isGerman ? "Prüfsumme falsch nach Patchen von %s" : "Checksum mismatch after patching %s",
		/* 71 */ isGerman ? "Länge falsch nach Patchen von %s" : "Length mismatch after patching %s",
		/* 72 */ isGerman ? "Unbekannter Fehler beim Patchen von %s" : "Unknown error while patching %s"
		
	};
	
	/**
	 * Null until loadPatchData succeeds; Patcher also sets it back to null when loading fails,
	 * which makes the next loadPatchData read the resource again. Patch entries index into it by
	 * dataOffset and dataSize.
	 */
	static byte[] patchData = null;
	
	/**
	 * Reads the stream to its end in chunks of up to 1 MiB, then closes it.
	 */
	private static final byte[] readAll(final InputStream in) throws IOException {
		// The 1 MiB array is only a transfer buffer; the result grows in the output stream, so a
		// stream of any length is read whole.
		byte[] data = new byte[1024 * 1024];
		int count;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// try-with-resources on the parameter closes the stream even when a read throws.
		try(in) {
			while ((count = in.read(data, 0, data.length)) != -1)
				out.write(data, 0, count);
		}
		return out.toByteArray();
	}
	
	/**Reads an integer from a byte array.
	 * @param buffer The array to read from.
	 * @param index The index at which to start reading, pointing to the MOST significant byte.
	 * @return A 32-bit unsigned integer represented as a Java signed int.
	 */
	static final int readInt(final byte[] buffer, int index) {
		// Assembles bytes index to index + 3 big-endian: bytes 12 34 56 78 hex give 0x12345678,
		// and a first byte of 0x80 or more yields a negative int. index + 3 must lie inside
		// buffer.
		return    ((buffer[index++] & 0xFF) << 24
					| (buffer[index++] & 0xFF) << 16
					| (buffer[index++] & 0xFF) << 8
					| (buffer[index] & 0xFF));
	}
	
	static final void loadPatchData() throws IOException {
		// Loads only once; later calls with data present return without reading.
		if(patchData != null)
			return;
		// The resource is read through the thread's context class loader, and inflate may return
		// null on bad deflate data, which leaves patchData null.
		patchData = inflate(readAll(Thread.currentThread().getContextClassLoader().getResourceAsStream("patchdata.bin")));
	}
	
	static final byte[] loadPatchInfo(final String name) throws IOException {
		// Unlike the patch data, these bytes are not inflated; Patcher reads them as eight columns
		// of entryCount ints each, one column per record field.
		return readAll(Thread.currentThread().getContextClassLoader().getResourceAsStream(name + ".patchinfo"));
	}
	
	/**
	 * getValue gives an unsigned value below 2^32, and the int cast keeps its low 32 bits, so CRCs
	 * of 0x80000000 or more come out negative, matching constants written as int hex literals.
	 */
	static final int crc32(final byte[] data) {
		final CRC32 crc = new CRC32();
		crc.update(data);
		return (int)crc.getValue();
	}
	
	private static byte[] inflate(final byte[] data) throws IOException {
		final Inflater decompresser = new Inflater();
		final byte[] inputArray = new byte[data.length + 2];
		// Inflater without nowrap expects a zlib header, so two header bytes are prepended to the
		// stored data before decompressing.
		inputArray[0] = 0x78;
		inputArray[1] = (byte) 0xDA;
		System.arraycopy(data, 0, inputArray, 2, data.length);
		decompresser.setInput(inputArray);
		// The initial capacity is the compressed size, and the stream grows as output arrives in
		// 1024-byte chunks.
		final ByteArrayOutputStream array = new ByteArrayOutputStream(inputArray.length);
		final byte[] resultBuffer = new byte[1024];
		while (!decompresser.finished()) {
			int resultLength;
			try {
				resultLength = decompresser.inflate(resultBuffer);
			} catch (final DataFormatException exception) {
				// Corrupt data yields null instead of an exception, so callers must check the
				// result.
				return null;
			}
			array.write(resultBuffer, 0, resultLength);
		}
		array.close();
		return array.toByteArray();
	}

}
