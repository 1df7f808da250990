package com.lorderio.util;

import java.io.IOException;
import java.io.InputStream;

/** SKELETON: to be written (issue 4). */
public interface InputSupplier {
	InputStream getInput() throws IOException;
}
