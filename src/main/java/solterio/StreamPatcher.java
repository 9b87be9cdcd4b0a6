package solterio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class StreamPatcher {
	
	private final Processor stage;

	public StreamPatcher(Processor stage) {
		this.stage = stage;
	}
	
	/**
	 * source is the stage's input. rewind runs only after processing returns normally and is
	 * skipped if process throws.
	 */
	public final void process(ByteBuffer source, ByteBuffer instructions, OutputStream out) throws IOException {
		stage.setInput(source);
		stage.process(instructions, out);
		stage.rewind();
	}
}
