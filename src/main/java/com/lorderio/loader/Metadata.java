package com.lorderio.loader;

/**
 * What the source said about a loaded picture besides its bytes: its content type and its
 * last-modified date, as given (null when not given).
 */
public class Metadata {
	public final String contentType;
	public final String lastModified;

	public Metadata(String contentType, String lastModified) {
		this.contentType = contentType;
		this.lastModified = lastModified;
	}
}
