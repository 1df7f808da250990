package com.webimageloader.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for the WebImageLoader library's InputSupplier.
 *
 * Opens a picture's bytes for reading. Each call gives a new stream, which the caller closes.
 */
public interface InputSupplier {
	InputStream getInput() throws IOException;
}
