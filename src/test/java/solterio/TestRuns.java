package solterio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Runs Main as a user starts it, answering its dialogs as a user would, and reads its log. */
final class TestRuns {
	
	/**
	 * Starts a run on folder as a new start of the program would, hands the first dialog that
	 * shows to answer, and returns the log of the run.
	 */
	static String run(final File folder, final Consumer<Window> answer) throws Exception {
		newStart();
		if(Frame.getFrames().length == 0)
			Main.openWindow();
		final JTextArea log = find(Frame.getFrames()[0], JTextArea.class, "");
		SwingUtilities.invokeAndWait(() -> log.setText(""));
		final Thread user = new Thread(() -> {
			try {
				while(true) {
					for(final Window window : Window.getWindows()) {
						if(window instanceof Dialog && window.isShowing()) {
							SwingUtilities.invokeLater(() -> answer.accept(window));
							return;
						}
					}
					Thread.sleep(50);
				}
			} catch(final InterruptedException exception) {
				// The run ended without a dialog.
			}
		});
		user.setDaemon(true);
		user.start();
		Main.run(folder);
		user.interrupt();
		user.join();
		SwingUtilities.invokeAndWait(() -> {});
		return log.getText();
	}
	
	/** Forgets the index that PatchFile loaded, as a new start of the program has loaded none. */
	static void newStart() throws ReflectiveOperationException {
		final Field loaded = PatchFile.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}
	
	/** Clicks the button or ticks off the box labelled text in window. */
	static void click(final Window window, final String text) {
		find(window, AbstractButton.class, text).doClick();
	}
	
	/** The first component of type in container whose text is text, or any of that type for "". */
	static <T extends Component> T find(final Container container, final Class<T> type, final String text) {
		for(final Component component : container.getComponents()) {
			if(type.isInstance(component) && (text.isEmpty() || text.equals(((AbstractButton) component).getText())))
				return type.cast(component);
			if(component instanceof Container) {
				final T found = find((Container) component, type, text);
				if(found != null)
					return found;
			}
		}
		return null;
	}
	
	/** The log line of message index with its arguments filled in. */
	static String line(final int index, final Object... arguments) {
		return String.format(Resources.messages[index], arguments) + "\n";
	}
	
}
