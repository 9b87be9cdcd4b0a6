package solterio;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The start: opens the log window and patches the two disc images found in the current folder,
 * writing a patched copy of each beside it.
 */
final class Main {
	
	private static JFrame    frame;
	private static JTextArea log;
	private static JLabel    status;
	private static boolean   terminated;
	
		public static void main(final String[] args) {
			openWindow();
			run(new File(System.getProperty("user.dir")));
		}
		
		/**
		 * The log with a status line under it. Closing the window exits.
		 */
		static final void openWindow() {
			frame = new JFrame(Resources.messages[2]);
			log = new JTextArea(24, 80);
			log.setEditable(false);
			status = new JLabel(" ");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JScrollPane(log), BorderLayout.CENTER);
			frame.add(status, BorderLayout.SOUTH);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}
		
		/**
		 * Searches folder for the images, asks for the patches, then loads the patch data, checks
		 * the discs and patches them. Each step that may call terminate is followed by a check
		 * that ends the run. discs holds Disc 1 at 0 and Disc 2 at 1.
		 */
		static final void run(final File folder) {
			terminated = false;
			printMessage(33);
			printMessage(2);
			printMessage(33);
			printMessage(19);
			final PatchFile[] discs = new PatchFile[2];
			final File[] files = folder.listFiles();
			if(files == null)
				printMessage(32);
			else {
				Arrays.sort(files);
				for(final File file : files) {
					if(!file.isFile())
						continue;
					final PatchFile image = new PatchFile(file);
					final int result = image.open(), disc = image.getVersion() - 1;
					final int message = switch(result) {
						case 1 -> discs[disc] == null ? 11 + disc : 9 + disc;
						case -2001 -> 3;
						case -2000 -> 4;
						case -1000, -1001 -> 5;
						case -2002 -> 6;
						case -2003 -> 7;
						default -> 8;
					};
					if(result == 1 && discs[disc] == null)
						discs[disc] = image;
					printFormatted(Resources.messages[message], file.getName());
				}
			}
			if(discs[0] == null && discs[1] == null) {
				printMessage(13);
				terminate();
				return;
			}
			printMessage(discs[1] == null ? 14 : discs[0] == null ? 15 : 16);
			if((discs[0] == null || discs[1] == null) && JOptionPane.showConfirmDialog(frame, Resources.messages[36],
					Resources.messages[35], JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				terminate();
				return;
			}
			final RangeDecoder options = new PatchDialog(frame).getOptions();
			if(terminated)
				return;
			printMessage(20);
			final Patcher[] patchers = new Patcher[2];
			for(int disc = 0; disc < 2; disc++) {
				if(discs[disc] != null) {
					// A further image of the same disc linked the index to its own files: link the
					// chosen one again.
					discs[disc].attachImages(disc + 1);
					patchers[disc] = new Patcher(options, disc + 1);
				}
			}
			if(terminated)
				return;
			printMessage(21);
			boolean compatible = true;
			for(int disc = 0; disc < 2; disc++) {
				if(discs[disc] != null) {
					printMessage(24 + disc);
					if(patchers[disc].verifyAll())
						printMessage(28);
					else {
						printMessage(26 + disc);
						compatible = false;
					}
				}
			}
			if(!compatible) {
				printMessage(22);
				terminate();
				return;
			}
			printMessage(23);
			for(int disc = 0; disc < 2; disc++) {
				if(discs[disc] != null) {
					printMessage(29 + disc);
					try {
						if(discs[disc].applyPatch(patchers[disc]) != 1) {
							terminate();
							return;
						}
						discs[disc].writeTable();
					} catch(final IOException exception) {
						exception.printStackTrace();
						terminate();
						return;
					}
				}
			}
			printMessage(31);
			terminate();
		}
		
		/**
		 * Prints the closing lines once and marks the run ended. The caller goes on, and the run
		 * stops at its next check. The window stays open until the user closes it.
		 */
		static final void terminate() {
			if(terminated)
				return;
			terminated = true;
			printMessage(17);
			printMessage(18);
		}
		
		/**
		 * Prints message index as a line of the log; -1 gives an empty line.
		 */
		static final void printMessage(final int index) {
			printStatus(index == -1 ? "" : Resources.messages[index]);
		}
		
		static final void printFormatted(final String format, final Object... arguments) {
			printStatus(String.format(format, arguments));
		}
		
		/**
		 * Adds line to the log, and to standard output so that a run from a terminal can be read.
		 */
		static final void printStatus(final String line) {
			System.out.println(line);
			SwingUtilities.invokeLater(() -> log.append(line + "\n"));
		}
		
		/**
		 * Shows the file being copied or patched in the status line; null empties it.
		 */
		static final void reportFile(final String name, final boolean copied) {
			SwingUtilities.invokeLater(() -> status.setText(name == null ? " " : Resources.messages[copied ? 0 : 1] + name));
		}
	
}
