package solterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solterio.TestRuns.click;
import static solterio.TestRuns.line;
import static solterio.TestRuns.run;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4, 5 and 6: loading the patch data, checking the discs and patching them. */
class PatchTest {
	
	@TempDir
	Path folder;
	
	/** Each patch's entries make the files that it changes compatible; the cross patch also takes SYSTEM_CDI. */
	@Test
	void loadsTheChosenPatches() throws Exception {
		StandInDiscs.write(folder.toFile());
		assertEquals(1, new PatchFile(folder.resolve("disc1.iso").toFile()).open());
		final Patcher bgm = new Patcher(new RangeDecoder(false, true), 1);
		final Patcher both = new Patcher(new RangeDecoder(true, true), 1);
		assertTrue(bgm.isCompatible(PatchFile.findRecord(StandInDiscs.CHAOSBGM[0])));
		assertFalse(bgm.isCompatible(PatchFile.findRecord(StandInDiscs.CROSS[0])));
		assertFalse(bgm.isCompatible(PatchFile.findRecord(StandInDiscs.SYSTEM_CDI)));
		assertTrue(both.isCompatible(PatchFile.findRecord(StandInDiscs.CROSS[0])));
		assertTrue(both.isCompatible(PatchFile.findRecord(StandInDiscs.SYSTEM_CDI)));
	}
	
	/** A changed source file makes its disc incompatible, with the checksum that it has. */
	@Test
	void changedFileMakesItsDiscIncompatible() throws Exception {
		StandInDiscs.write(folder.toFile());
		final Path disc1 = folder.resolve("disc1.iso");
		final byte[] image = Files.readAllBytes(disc1), file = StandInDiscs.content(StandInDiscs.CROSS[1]);
		final int at = indexOf(image, file);
		image[at] ^= 1;
		final int crc = Resources.crc32(Arrays.copyOfRange(image, at, at + file.length));
		Files.write(disc1, image);
		final String log = run(folder.toFile(), dialog -> click(dialog, Resources.messages[61]));
		assertTrue(log.contains(line(24) + line(67, StandInDiscs.CROSS[1], crc, Resources.crc32(file)) + line(26)
				+ line(25) + line(28) + line(22) + line(17)), log);
	}
	
	/**
	 * Both patches on both discs, beside a further Disc 1 image: every changed file passes verify,
	 * and a new run reads the outputs' patched files back as the patches made them, the cross edit
	 * included.
	 */
	@Test
	void patchesBothDiscs() throws Exception {
		StandInDiscs.write(folder.toFile());
		Files.copy(folder.resolve("disc1.iso"), folder.resolve("disc1_copy.iso"));
		final String log = run(folder.toFile(), dialog -> click(dialog, Resources.messages[61]));
		assertTrue(log.endsWith(line(31) + line(17) + line(18)), log);
		assertEquals(10, log.split(" ✓ ").length - 1, log);
		final File output = folder.toFile();
		TestRuns.newStart();
		for(final String name : new String[] {"disc1_patched.iso", "disc2_patched.iso"})
			assertEquals(1, new PatchFile(new File(output, name)).open(), name);
		for(final int id : new int[] {StandInDiscs.CHAOSBGM[0], StandInDiscs.CHAOSBGM[1], StandInDiscs.CROSS[0], StandInDiscs.CROSS[1]})
			for(int disc = 1; disc <= 2; disc++)
				assertArrayEquals(StandInDiscs.patchedContent(id), PatchFile.findRecord(id).readEntry(disc));
		final byte[] system = PatchFile.findRecord(StandInDiscs.SYSTEM_CDI).readEntry(2);
		assertEquals(0x76BE1C8C, Resources.crc32(system));
		assertEquals("cross", new String(system, 0x176B86, 5));
		final byte[] patched = Files.readAllBytes(folder.resolve("disc1_patched.iso"));
		assertArrayEquals(StandInDiscs.patchedContent(-1), Arrays.copyOfRange(patched, StandInDiscs.HEADER_SIZE,
				StandInDiscs.HEADER_SIZE + StandInDiscs.MAIN_LENGTH));
	}
	
	private static int indexOf(final byte[] image, final byte[] part) {
		for(int at = 0; ; at++)
			if(Arrays.equals(image, at, at + part.length, part, 0, part.length))
				return at;
	}
	
}
