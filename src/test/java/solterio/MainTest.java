package solterio;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static solterio.TestRuns.click;
import static solterio.TestRuns.line;
import static solterio.TestRuns.run;

import java.awt.Frame;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 3 and 7: the search, the one-disc warning, the choice of patches and the end. */
class MainTest {
	
	private static final String CLOSING = line(17) + line(18);
	
	@TempDir
	Path folder;
	
	/** Both discs are found and every other file is rejected with its message; Cancel ends the run. */
	@Test
	void searchFindsBothDiscsAndRejectsTheRest() throws Exception {
		StandInDiscs.write(folder.toFile());
		final byte[] disc1 = Files.readAllBytes(folder.resolve("disc1.iso"));
		final byte[] disc2 = Files.readAllBytes(folder.resolve("disc2.iso"));
		final int names = StandInDiscs.TABLE_OFFSET + 12 * 0x661, index = ByteBuffer.wrap(disc2).getInt(StandInDiscs.TABLE_OFFSET + 40);
		Files.write(folder.resolve("a_japanese.iso"), changed(disc1, 3, 'J'));
		Files.write(folder.resolve("b_notes.txt"), "not an image".getBytes());
		Files.write(folder.resolve("c_short.iso"), new byte[] {'G', 'K', '4', 'E', '0', '1', 0});
		Files.write(folder.resolve("d_table.iso"), changed(disc1, StandInDiscs.TABLE_OFFSET, 2));
		Files.write(folder.resolve("d_index.iso"), changed(disc1, names + "opening.bnr debug_font index.bi".length(), 'X'));
		Files.write(folder.resolve("disc1_copy.iso"), disc1);
		Files.write(folder.resolve("disc2_patched.iso"), changed(disc2, index + 15, 1));
		final String log = run(folder.toFile(), dialog -> click(dialog, Resources.messages[62]));
		assertTrue(log.contains(line(3, "a_japanese.iso") + line(4, "b_notes.txt") + line(5, "c_short.iso")
				+ line(7, "d_index.iso") + line(6, "d_table.iso") + line(11, "disc1.iso") + line(9, "disc1_copy.iso")
				+ line(12, "disc2.iso") + line(8, "disc2_patched.iso") + line(16) + CLOSING), log);
	}
	
	/** No image found ends the run with the closing lines, and the window stays open. */
	@Test
	void emptyFolderEndsTheRunAndTheWindowStays() throws Exception {
		assertTrue(run(folder.toFile(), dialog -> {}).endsWith(line(19) + line(13) + CLOSING));
		assertTrue(Frame.getFrames()[0].isShowing());
	}
	
	/** With one disc a Yes/No warning shows first, and No ends the run. */
	@Test
	void oneDiscWarnsAndNoEndsTheRun() throws Exception {
		StandInDiscs.write(folder.toFile());
		Files.delete(folder.resolve("disc1.iso"));
		final String log = run(folder.toFile(), dialog -> click(dialog, UIManager.getString("OptionPane.noButtonText")));
		assertTrue(log.endsWith(line(12, "disc2.iso") + line(15) + CLOSING), log);
	}
	
	/** Apply with neither box ticked ends the run as Cancel does. */
	@Test
	void applyWithNoPatchEndsTheRun() throws Exception {
		StandInDiscs.write(folder.toFile());
		final String log = run(folder.toFile(), dialog -> {
			click(dialog, Resources.messages[39]);
			click(dialog, Resources.messages[40]);
			click(dialog, Resources.messages[61]);
		});
		assertTrue(log.endsWith(line(16) + CLOSING), log);
	}
	
	private static byte[] changed(final byte[] image, final int at, final int value) {
		final byte[] copy = image.clone();
		copy[at] = (byte) value;
		return copy;
	}
	
}
