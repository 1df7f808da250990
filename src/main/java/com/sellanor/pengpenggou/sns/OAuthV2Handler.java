package com.sellanor.pengpenggou.sns;

/**
 * Told by SNSController about an OAuth it runs: start when the network's approval opens, then, once
 * the network has granted a token and it is stored, end and handleResult with the network's
 * registration type. A denial reports nothing.
 */
public abstract class OAuthV2Handler {
	public abstract void start();
	public abstract void end();
	public abstract void handleResult(String type);
}
