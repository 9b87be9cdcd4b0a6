package solterio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** A stage that StreamPatcher drives: it turns a delta into output against a source buffer. */
public interface Processor {
	
	/**Sets the source that the next call to {@link #process} reads.*/
	void setInput(ByteBuffer source);
	
	/**Decodes the whole delta against the source and writes the result to out.*/
	void process(ByteBuffer delta, OutputStream out) throws IOException;
	
	/**Puts the source back at its start for the next use.*/
	void rewind();
	
}
