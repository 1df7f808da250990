package com.webimageloader.loader;

/**
 * A stand-in for the WebImageLoader library's LoaderRequest, with the members the app and the
 * stand-in ImageLoader call.
 *
 * One picture to load, named by its URI. Loaders tell requests apart by identity, so the same URI
 * asked twice makes two requests that can be cancelled on their own.
 */
public class LoaderRequest {
	private final String uri;

	public LoaderRequest(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
