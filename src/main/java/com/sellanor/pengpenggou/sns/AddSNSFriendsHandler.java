package com.sellanor.pengpenggou.sns;

/**
 * Told by SNSController about each friends import: start as it posts to the server, stop when the
 * server has answered, then handleResult with the network's registration type and the number of
 * friends the server added (0 also when the request failed).
 */
public abstract class AddSNSFriendsHandler {
	public abstract void start();
	public abstract void stop();
	public abstract void handleResult(String type, int result);
}
