package com.sellanor.pengpenggou.sns;

/**
 * Told by SNSController about each share it runs: start as it begins, then handleResult with the
 * network's registration type and a code (0 shared, 1 refused), then end.
 */
public abstract class ShareCommentsHandler {
	public abstract void start();
	public abstract void end();
	public abstract void handleResult(String type, int code);
}
