package com.webimageloader.loader;

/**
 * A stand-in for the WebImageLoader library's Metadata, with the members the app and the stand-in
 * ImageLoader call.
 *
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
