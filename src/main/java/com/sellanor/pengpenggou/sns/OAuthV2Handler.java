package com.sellanor.pengpenggou.sns;

/**
 * Told by SNSController about an OAuth it runs: start when the network's approval opens, end when
 * the approval has come back, and handleResult with the network's registration type once a token
 * is stored.
 */
public abstract class OAuthV2Handler {
	public abstract void start();
	public abstract void end();
	public abstract void handleResult(String type);
}
