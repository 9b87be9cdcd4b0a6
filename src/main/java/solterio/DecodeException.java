package solterio;

import java.io.IOException;

/**Thrown where a VCDIFF integer runs past the end of its buffer or overflows an int.
 */
final class DecodeException extends IOException {
	
	DecodeException(final String message) {
		super(message);
	}
	
}
