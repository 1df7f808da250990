package com.lorderio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a picture's bytes for reading. Each call gives a new stream, which the caller closes.
 */
public interface InputSupplier {
	InputStream getInput() throws IOException;
}
